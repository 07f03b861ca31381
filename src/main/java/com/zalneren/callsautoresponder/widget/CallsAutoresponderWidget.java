/*
 * Builds the RemoteViews for both home-screen widgets. buildViews reads the current profile id
 * from StatusHandlerUtils and looks up its status name in AppDatabase. For the larger layout it
 * also adds the reply counter; OneStatusWidget reuses it with its own layout and without the
 * counter. onUpdate answers the system's update requests, while updateWidgets lets app code push
 * the current state to every placed instance.
 */
package com.zalneren.callsautoresponder.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.zalneren.callsautoresponder.CallsAutoresponderApplication;
import com.zalneren.callsautoresponder.R;
import com.zalneren.callsautoresponder.callreceiver.StatusHandlerUtils;
import com.zalneren.callsautoresponder.db.AppDatabase;

import app.logging.Logger;

/**
 * Home-screen widget: the status of the running profile and the count of replies sent in this run.
 * A tap opens the short status screen.
 */
public class CallsAutoresponderWidget extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // One view set is built and applied to all the ids given.
        appWidgetManager.updateAppWidget(appWidgetIds, buildViews(context, R.layout.calls_autoresponder_widget, true));
    }

    /** Redraws every placed widget of this kind. */
    public static void updateWidgets(Context context) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        int[] ids = manager.getAppWidgetIds(new ComponentName(context, CallsAutoresponderWidget.class));
        Logger.debug("CallsAutoresponderWidget", "updateWidgets count=" + ids.length);
        // With no widget placed, nothing is built and the database is not read.
        if (ids.length > 0) {
            manager.updateAppWidget(ids, buildViews(context, R.layout.calls_autoresponder_widget, true));
        }
    }

    static RemoteViews buildViews(Context context, int layoutId, boolean withCounter) {
        RemoteViews views = new RemoteViews(context.getPackageName(), layoutId);
        int profileId = StatusHandlerUtils.getCurrentProfileId(context);
        String statusText;
        // -1 means that no profile is running.
        if (profileId == -1) {
            statusText = context.getString(R.string.widget_no_status);
        } else {
            String name = AppDatabase.getInstance(context).getProfile(profileId, false).getStatus().getName();
            // The %s placeholder is replaced as plain text, so characters such as % in the status
            // name are inserted as they are.
            statusText = context.getString(R.string.widget_status).replace("%s", name);
        }
        views.setTextViewText(R.id.widget_status_text, statusText);
        if (withCounter) {
            views.setTextViewText(R.id.widget_counter_text, context.getString(R.string.sent_messages_count_txt)
                    .replace("%s", String.valueOf(StatusHandlerUtils.getRespondCounter(context))));
        }
        Intent open = new Intent(context, CallsAutoresponderApplication.getServiceActivityClass(context));
        open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Using the layout id as the request code gives each widget layout its own PendingIntent.
        // FLAG_IMMUTABLE is required for PendingIntents on recent Android versions.
        views.setOnClickPendingIntent(R.id.widget_layout, PendingIntent.getActivity(context, layoutId, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        return views;
    }
}
