/*
 * Shows a paged tutorial whose slides come from three resource arrays of images, texts and
 * background colors, navigated by prev/next text buttons, swiping and the back key. The adapter
 * has one extra blank page after the last slide. Selecting that page finishes the activity, and on
 * a first start it also calls onTutorialFinished and saves run_status 4 first. initContent sets up
 * everything the callbacks use: it fills pager, the arrays and pageCount before the adapter is
 * attached. If the pager view cannot be found even after retrying, it marks the tutorial finished
 * and returns without building any pages.
 */
package com.zalneren.callsautoresponder.screen;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.logging.Logger;
import com.zalneren.callsautoresponder.R;
import com.zalneren.callsautoresponder.R;
import com.zalneren.callsautoresponder.R;
import app.res.ViewIds;

import com.zalneren.callsautoresponder.CallsAutoresponderApplication;
import com.zalneren.callsautoresponder.service.DynamicMenuService;

public class Help extends BaseActivity {

    private TextView prevButton, nextButton;
    private ViewPager pager;
    private PagerAdapter pagerAdapter;
    private TypedArray imageArray;
    private TypedArray textArray;
    private TypedArray backgroundColorArray;
    /**
     * Set to this activity in initContent and passed as the Context to onTutorialFinished and
     * DynamicMenuService.
     */
    private Context context2;    

    /**
     * Number of entries in the text array; the adapter reports one more than this for the trailing
     * blank page.
     */
    private int pageCount;

    /**
     * Read from the launching intent's "first_start" extra; only when true does reaching the end
     * record tutorial completion and run the Play Services check.
     */
    private boolean firstStart = false;

    /**
     * The application's prepare runs when the activity object is constructed, before any lifecycle
     * callback.
     */
    public Help(){
        super();
        CallsAutoresponderApplication.getInstance().prepare();
    }

    /**
     * A button missing from the layout simply gets no listener; both buttons only move the pager
     * one step.
     */
    private void setupButtons(){

        prevButton = (TextView) findViewById(ViewIds.prev_text_btn);
        nextButton = (TextView) findViewById(ViewIds.next_text_btn);

        if (prevButton != null) {
            prevButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    goToPreviousPage();
                }
            });
        }

        if (nextButton != null) {
            nextButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    goToNextPage();
                }
            });
        }

    }

    /**
     * Returns false only on the first page, which lets onBackPressed fall through to the default
     * back behaviour; the prev button ignores the result.
     */
    private boolean goToPreviousPage(){
        if (pager.getCurrentItem() == 0) {
            // On the first page, let the system handle the back press.
            return false;
        } else {
            pager.setCurrentItem(pager.getCurrentItem() - 1);
        }

        return true;
    }

    private void goToNextPage(){
        // Stepping from the last real slide lands on the blank page, whose selection finishes the
        // activity; e.g. with 5 texts the count is 6, so going from 4 to 5 meets the position >= 5
        // check in onPageSelected.
        pager.setCurrentItem(pager.getCurrentItem() + 1);
    }

    /**
     * The first-page test runs first, so with a single slide (count 2, count - 2 = 0) the only
     * slide shows "next" rather than "done".
     */
    private void updateButtons(int position) {
        if (position == 0){
            prevButton.setVisibility(View.INVISIBLE);
            nextButton.setText(R.string.btn_next);
            nextButton.setVisibility(View.VISIBLE);
            return;
        }

        // count - 2 is the last real slide; with 5 texts that is position 4, which gets the "done"
        // label.
        if (position == pager.getAdapter().getCount() - 2) {
            prevButton.setVisibility(View.VISIBLE);
            nextButton.setText(R.string.btn_done);
        } else {
            prevButton.setVisibility(View.VISIBLE);
            nextButton.setText(R.string.btn_next);
            nextButton.setVisibility(View.VISIBLE);
        }
    }    
    
    // The view may not be available yet; retry a couple of times with a short pause.
    private <T extends View> T findViewWithRetry(int id) {
        int count = 0;
        T view = null;
        // At most two lookups are made, each after a 200 ms sleep on the calling thread, so the
        // wait is at most about 400 ms before null is returned.
        while (view == null) {          
            if (count++ < 2) {
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                } 
                view = (T) findViewById(id);
            } else {
                break;
            }
        }
        return view;
    }    
    
    @Override
    protected void onPlayServicesResolved() {
        // Only starts acquiring Play Services when they are not available; nothing else happens
        // here.
        Logger.log("Help", "getResultsFromApi");
        
        if (!isGooglePlayServicesAvailable()) {
            acquireGooglePlayServices();
        } 
    }

    @Override
    protected boolean initContent(Bundle savedInstanceState) {
        if (Logger.DEBUG) {
            Logger.log("Help", "open help page");
        }
        Intent intent = getIntent();
        // The extra is read before the layout is set; a missing extra counts as false.
        firstStart = intent.getBooleanExtra("first_start", false);
        context2 = this;
        
        Logger.log("Help", "onCreate isFirstTutorial=" + firstStart);
        
        setContentView(R.layout.help);
  
        pager = (ViewPager) findViewById(ViewIds.help_pager);
        if (pager == null) {
            pager = (ViewPager) findViewWithRetry(ViewIds.help_pager);
            // With no pager found, the tutorial is recorded as finished the same way as reaching
            // its end, but the activity itself is not closed.
            if (pager == null) {
                CallsAutoresponderApplication.onTutorialFinished(context2);
                settings.saveInt("run_status", 4, true);
                return true;
            }
        }
        setupToolbar();
        setupButtons();


        // The three arrays are read at the same position by the adapter, so they are meant to line
        // up entry for entry.
        Resources res = getResources();
        imageArray = res.obtainTypedArray(R.array.help_images_array);
        textArray = res.obtainTypedArray(R.array.help_string_array);
        backgroundColorArray = res.obtainTypedArray(R.array.help_image_background_color);

        // Must be set before setAdapter, because getCount reads pageCount.
        pageCount = textArray.length();
        Logger.log("Help", "onCreate numPages=" + pageCount);

        pagerAdapter = new HelpPagerAdapter(getSupportFragmentManager());
        pager.setAdapter(pagerAdapter);

        // The page change listener is only added below, so the starting page's button state is set
        // here by hand.
        updateButtons(0);

        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                Logger.log("Help", "onPageSelected position=" +  position);
                // The last position is the blank page: completion is saved only on a first start,
                // while finish runs in both cases.
                if (position >= (pager.getAdapter().getCount() - 1)) {
                    if (firstStart) {
                        CallsAutoresponderApplication.onTutorialFinished(context2);
                        settings.saveInt("run_status", 4, true);
                    } 
                    finish();
                } else {
                    updateButtons(position);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset,
                                       int positionOffsetPx) {
            }
        });
        
        if (firstStart) {
            onPlayServicesResolved();
        } 

        return true;
    }

    @Override
    public void onStatusChecked(int id, boolean checkBox) {
        if (Logger.DEBUG) {
            Logger.log("Help", "doPositiveClick id=" + id);
        }

        // Dialog id 55 ends the tutorial the same way as reaching the blank page; other ids go to
        // the base class.
        switch (id) {
            case 55:
                CallsAutoresponderApplication.onTutorialFinished(context2);
                settings.saveInt("run_status", 4, true);
                finish();
                break;
            default:
                super.onStatusChecked(id, checkBox);
                break;
        }
    }

    @Override
    public void onBackPressed() {
        if (!goToPreviousPage()) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
    		int[] grantResults) {
        Logger.log("Help", "onRequestPermissionsResult requestCode=" + requestCode);
        switch (requestCode) {
        // Request code 10 asks DynamicMenuService for a menu update with the argument 1; any other
        // code is handled by the base class.
        case 10:
			DynamicMenuService.requestMenuUpdate(context2, 1);
			break;
        default:
    		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    	}
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
    
    protected void setupToolbar() {
        Toolbar tb = (Toolbar) findViewById(ViewIds.toolbar);
        if (tb != null) {
            setSupportActionBar(tb);
            ActionBar ab = getSupportActionBar();
            if (ab != null) {
                ab.setTitle(R.string.menu_help);
            }
        }
    }

    /**
     * Positions 0 to pageCount - 1 build a slide from the three arrays, and the final position
     * yields an empty fragment that only triggers the finish.
     */
    private class HelpPagerAdapter extends FragmentStatePagerAdapter {
        public HelpPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return pageCount + 1;
        }

        @Override
        public Fragment getItem(int position) {
            // pager.getAdapter() is this adapter, so the bound is pageCount and only real slides
            // index the arrays.
            if (position  < pager.getAdapter().getCount() - 1) {
                return HelpSlidePageFragment.newInstance(imageArray.getResourceId(position, 0),
                        backgroundColorArray.getResourceId(position, 0),
                        textArray.getResourceId(position, 0));
            } else {
                return HelpSlidePageFragment.newInstance();
            }
        }
    }
    
}
