/*
 * Checks in the background whether a newer app version is published. onCreate loads the
 * application context and the check URL from string resources. onHandleWork then fetches the
 * remote version string and compares it with the installed version name. When the remote one is
 * newer, it stores the need_update setting as true.
 */
package com.zalneren.callsautoresponder.service;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.JobIntentService;

import com.zalneren.callsautoresponder.CallsAutoresponderApplication;
import com.zalneren.callsautoresponder.data.SettingsHandler;
import com.zalneren.callsautoresponder.request.HttpRequestHandler;

import app.logging.Logger;
import com.zalneren.callsautoresponder.R;

public class UpdateService extends JobIntentService {

    private String updateUrl;
    protected Context context;

    /**
     * Job ID 1002 keeps this service's work separate from ServerRequestService, which uses 1000.
     */
    private static void startWork(Context context, Intent serviceIntent) {
        enqueueWork(context,  UpdateService.class, 1002, serviceIntent);
    }

    public static void checkUpdate(@NonNull Context context) {
        if (Logger.enabled) Logger.d("UpdateService", "checkUpdate");
        // The intent carries no data, and onHandleWork never reads it.
        Intent action = new Intent();
        startWork(context, action);
    }

    /**
     * Compares dot-separated numeric parts from the left, and the first differing part decides;
     * for example, 1.2.3 against 1.10.0 gives 2 < 10 and so true. A null on either side returns
     * false, and a non-numeric part makes parseInt throw, which is logged and yields false.
     */
    private boolean isNewerVersion(@Nullable String currentVersion, @Nullable String marketVersion) {
        boolean result = false;
        if (currentVersion == null || marketVersion == null) {
            return false;
        }
        try {
            String[] mCurrentArray = currentVersion.split("\\.");
            String[] mMarketArray = marketVersion.split("\\.");
            for (int i = 0; i < mCurrentArray.length && i < mMarketArray.length; ++i) {
                int mCurrent = Integer.parseInt(mCurrentArray[i]);
                int mMarket = Integer.parseInt(mMarketArray[i]);
                if (mCurrent != mMarket) {
                    if (mCurrent > mMarket) {
                        break;
                    } else if (mCurrent < mMarket) {
                        result = true;
                        break;
                    }
                }
            }
            // If no compared part found the market version larger, a market string with more parts
            // counts as newer; for example, 1.2 against 1.2.1 returns true.
            if (!result && mCurrentArray.length < mMarketArray.length) {
                result = true;
            }
        } catch (Exception e) {
            if (Logger.enabled) Logger.w("UpdateService", "Error check new version : for current version : " + currentVersion + " market version " + marketVersion);
        }
        if (Logger.enabled) Logger.d("UpdateService", "hasNew currentVersion " + currentVersion + " marketVersion " + marketVersion + " return " + result);
        return result;
    }

    private void loadUpdateUrl() {
        context = getApplicationContext();
        updateUrl = context.getResources().getString(R.string.update_url);
        if (Logger.enabled) Logger.d("UpdateService", "Application check version url : "+updateUrl);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        if (Logger.enabled) Logger.d("UpdateService", "onHandleIntent check update");
        // A null fetch result reaches isNewerVersion, which returns false, so the flag is left
        // untouched.
        String marketVersion = HttpRequestHandler.getInstance(context).fetchString(updateUrl, "check_update");
        String currentVersion = CallsAutoresponderApplication.getVersionName(context);
        if (isNewerVersion(currentVersion, marketVersion)) {
            // The flag is only set to true here; nothing in this service clears it.
            SettingsHandler.getInstance(context).saveBoolean("need_update", true, true);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        loadUpdateUrl();
    }
}
