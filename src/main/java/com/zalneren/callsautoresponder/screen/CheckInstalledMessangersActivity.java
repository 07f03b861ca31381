package com.zalneren.callsautoresponder.screen;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.zalneren.callsautoresponder.CallsAutoresponderApplication;
import com.zalneren.callsautoresponder.data.SettingsHandler;

/**
 * Opened by MainActivity instead of the dashboard while check_existing_implemented_sms_messanger
 * is set: the check is done once, the flag is cleared and the dashboard opens again.
 */
public class CheckInstalledMessangersActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Cleared before leaving, so MainActivity does not route back here and loop.
        SettingsHandler.getInstance(this).saveBoolean("check_existing_implemented_sms_messanger", false, true);
        CallsAutoresponderApplication.goToMainScreen(this);
        // Finished so Back does not return to this empty screen.
        finish();
    }
}
