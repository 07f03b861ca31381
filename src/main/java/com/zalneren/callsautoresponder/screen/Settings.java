/*
 * Hosts the settings screen: onCreate inflates the layout from contentLayoutId, makes the toolbar
 * the action bar with the settings title, and puts a new SettingsFragment into the settings
 * container. Back first runs the default handling, which finishes the activity, and then asks the
 * application to show the main screen.
 */
package com.zalneren.callsautoresponder.screen;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;

import com.zalneren.callsautoresponder.R;
import com.zalneren.callsautoresponder.R;
import app.res.ViewIds;
import com.zalneren.callsautoresponder.CallsAutoresponderApplication;

public class Settings extends AppCompatActivity {

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        CallsAutoresponderApplication.goToMainScreen(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(contentLayoutId());
        setupToolbar();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(ViewIds.settings_container, new SettingsFragment());
        // This commit is allowed even after instance state was saved, at the cost that the
        // fragment change may be lost on restore.
        transaction.commitAllowingStateLoss();
    }

    private void setupToolbar() {
        final Toolbar toolbar = findViewById(ViewIds.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            final androidx.appcompat.app.ActionBar supportActionBar = getSupportActionBar();
            if (supportActionBar != null) {
                supportActionBar.setTitle(R.string.settings_title);
            }
        }
    }

    protected int contentLayoutId() {
        return R.layout.settings_container;
    }

}
