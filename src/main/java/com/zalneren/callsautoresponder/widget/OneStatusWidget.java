package com.zalneren.callsautoresponder.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;

import com.zalneren.callsautoresponder.R;

/**
 * Small home-screen widget: the status of the running profile only. A tap opens the short status
 * screen.
 */
public class OneStatusWidget extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // The same builder as the larger widget, without the counter. Its layout id is also its
        // request code, so its click intent stays separate from the other widget's.
        appWidgetManager.updateAppWidget(appWidgetIds,
                CallsAutoresponderWidget.buildViews(context, R.layout.one_status_widget, false));
    }

    /** Redraws every placed widget of this kind. */
    public static void updateWidgets(Context context) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        int[] ids = manager.getAppWidgetIds(new ComponentName(context, OneStatusWidget.class));
        // ids is empty when no widget of this kind is placed. The update is skipped then.
        if (ids.length > 0) {
            manager.updateAppWidget(ids, CallsAutoresponderWidget.buildViews(context, R.layout.one_status_widget, false));
        }
    }
}
