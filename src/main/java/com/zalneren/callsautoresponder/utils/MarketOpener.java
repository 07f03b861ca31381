package com.zalneren.callsautoresponder.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens this app's page in the market app. Without a market app the start throws
 * ActivityNotFoundException, which the callers catch.
 */
public class MarketOpener {

    private final Context context;

    public MarketOpener(Context context) {
        this.context = context;
    }

    public void open() {
        // The market scheme is handled by the store app. The package name chooses the page.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName()));
        // Needed when the context is not an activity, such as the application.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
