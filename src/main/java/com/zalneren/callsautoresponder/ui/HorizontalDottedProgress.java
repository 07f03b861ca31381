/*
 * Custom view that draws a row of dots, one larger than the rest, with the larger dot moving one
 * place right each animation cycle and wrapping back to the first. Once attached to a window it
 * starts an endlessly repeating animation. That animation only invalidates the view each frame
 * and, on each repeat, advances currentDot. Sizes start as pixel defaults scaled by screen
 * density, XML attributes override color, count and cycle time, and onSizeChanged later spreads
 * the dots across the measured width.
 */
package com.zalneren.callsautoresponder.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.Transformation;

import com.zalneren.callsautoresponder.R;

public class HorizontalDottedProgress extends View {

    private int dotWidth;
    private int largeRadius;
    private int smallRadius;
    private int dotColor;
    private int dotCount;
    private int animationDuration;

    /**
     * Index of the larger dot, kept in 0..dotCount-1 by the repeat listener.
     */
    private int currentDot;

    private class InvalidatingAnimation extends Animation {

        @Override
        protected void applyTransformation(float interpolatedTime,
                                           Transformation t) {
            super.applyTransformation(interpolatedTime, t);
            // Forces onDraw on every frame, so the view keeps redrawing while the animation runs.
            invalidate();
        }
    }

    public HorizontalDottedProgress(Context context, AttributeSet attrs) {
        super(context, attrs);

        dotWidth = 20;
        smallRadius = 5;
        largeRadius = 8;
        dotCount = 10;
        animationDuration = 500;
        dotColor = Color.parseColor("#fd583f");

        // Scaling runs before the attributes are read, and those attributes set no sizes.
        scaleForDensity();
        readAttributes(context, attrs);
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        TypedArray typedArray = context.getTheme().obtainStyledAttributes(
                attrs, R.styleable.HorizontalDottedProgress, 0, 0);
        try {
            dotColor = typedArray.getColor(R.styleable.HorizontalDottedProgress_color,
                    dotColor);
            dotCount = typedArray.getInteger(R.styleable.HorizontalDottedProgress_count,
                    dotCount);
            // Count is clamped to 1..100, so 0 becomes 1 and 250 becomes 100, and dotCount is
            // never zero when used as a divisor in onSizeChanged.
            dotCount = Math.max(dotCount, 1);
            dotCount = Math.min(dotCount, 100);

            animationDuration = typedArray.getInteger(R.styleable.HorizontalDottedProgress_timeout,
                    animationDuration);
            // Cycle time is clamped to 100..3000 ms; it is how long each dot stays large.
            animationDuration = Math.max(animationDuration, 100);
            animationDuration = Math.min(animationDuration, 3000);
        } finally {
            typedArray.recycle();
        }
    }

    private void drawDots(Canvas canvas, Paint paint) {
        for (int i = 0; i < dotCount; ++i) {
            int radius = i == currentDot ?
                    largeRadius :
                    smallRadius;
            // Each dot is centred in its slot of width dotWidth and vertically at largeRadius. For
            // example, dotWidth 30 puts dot 2 at x = 75.
            canvas.drawCircle(i * dotWidth + dotWidth / 2, largeRadius, radius, paint);
        }
    }

    private void scaleForDensity() {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        // Compound assignment truncates to int: at density 1.5, the values 20, 5 and 8 become 30,
        // 7 and 12.
        dotWidth *= displayMetrics.density;
        smallRadius *= displayMetrics.density;
        largeRadius *= displayMetrics.density;
    }

    private void startProgressAnimation() {
        Animation anim = new InvalidatingAnimation();
        anim.setDuration(animationDuration);
        anim.setRepeatCount(Animation.INFINITE);
        anim.setInterpolator(new LinearInterpolator());
        anim.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                currentDot++;
                if (currentDot >= dotCount) {
                    currentDot = 0;
                }
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }
        });
        startAnimation(anim);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        startProgressAnimation();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (isShown()) {
            Paint paint = new Paint();
            paint.setColor(dotColor);
            drawDots(canvas, paint);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Height is fixed to the large dot's diameter, for example 24 px when largeRadius is 12.
        setMeasuredDimension(widthMeasureSpec, largeRadius * 2);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Replaces the density-based width so the dots fill the view. For example, 300 px over 10
        // dots gives slots of 30.
        dotWidth = w / dotCount;

    }
}
