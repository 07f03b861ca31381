/*
 * Runs a two-sided card flip by loading four animator sets from resources on each call, aiming one
 * incoming and one outgoing set at the two given views, and playing both together. The showFront
 * flag picks the left-in/right-out pair or the left-out/right-in pair, and the fields only keep
 * the sets from the latest call.
 */
package com.zalneren.callsautoresponder.utils

import android.animation.AnimatorInflater.loadAnimator
import android.animation.AnimatorSet
import android.content.Context
import android.view.View
import com.zalneren.callsautoresponder.R

class CardFlipAnimator {
    private var flipLeftIn: AnimatorSet? = null
    private var flipRightOut: AnimatorSet? = null
    private var flipLeftOut: AnimatorSet? = null
    private var flipRightIn: AnimatorSet? = null

    init {
        CardFlipAnimator::class.java.simpleName
    }

    /**
     * Fresh sets are loaded on every call, so a flip never reuses animators already bound to
     * earlier views; a resource whose root is not a set fails the cast.
     */
    fun flip(
        context: Context,
        frontView: View,
        backView: View,
        showFront: Boolean
    ) {
        // set animations
        flipLeftIn = loadAnimator(
            context,
            R.animator.card_flip_left_in
        ) as AnimatorSet
        flipRightOut = loadAnimator(
            context,
            R.animator.card_flip_right_out
        ) as AnimatorSet
        flipLeftOut = loadAnimator(
            context,
            R.animator.card_flip_left_out
        ) as AnimatorSet
        flipRightIn = loadAnimator(
            context,
            R.animator.card_flip_right_in
        ) as AnimatorSet

        if (showFront) {
            val flipAnimatorSet = AnimatorSet()
            flipLeftIn?.setTarget(frontView)
            flipRightOut?.setTarget(backView)
            flipAnimatorSet.playTogether(flipLeftIn, flipRightOut)
            flipAnimatorSet.start()
        } else {
            val flipAnimatorSet = AnimatorSet()
            flipLeftOut?.setTarget(frontView)
            flipRightIn?.setTarget(backView)
            flipAnimatorSet.playTogether(flipRightIn, flipLeftOut)
            flipAnimatorSet.start()
        }
    }
}
