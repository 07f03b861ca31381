package com.zalneren.callsautoresponder;

import androidx.core.app.JobIntentService;

import com.zalneren.callsautoresponder.db.AppDatabase;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Map;

/**
 * Robolectric makes a new Application for each test but keeps the classes loaded, so the app's
 * singletons would carry one test's settings and database into the next. Tests call reset() after
 * each run, as a new process would start.
 */
public final class AppSingletons {

    /**
     * Each class is read by its name and must declare a field named instance, or reset throws. A
     * non-static instance field is left alone.
     */
    private static final String[] CLASSES = {
            "com.zalneren.callsautoresponder.data.SettingsHandler",
            "com.zalneren.callsautoresponder.db.ContactHelper",
            "com.zalneren.callsautoresponder.callreceiver.NotificationHandler",
            "com.zalneren.callsautoresponder.callreceiver.RingerVolumeControl",
            "com.zalneren.callsautoresponder.callreceiver.MediaPlayerController",
            "com.zalneren.callsautoresponder.billing.BillingManager",
            "com.zalneren.callsautoresponder.request.HttpRequestHandler",
    };

    private AppSingletons() {
    }

    public static void reset() throws Exception {
        AppDatabase.reset();
        // JobIntentService keeps one scheduler per service, made under an earlier test's shadows
        Field cache = JobIntentService.class.getDeclaredField("sClassWorkEnqueuer");
        // The field is private to the library and found by name. If it is absent, getDeclaredField
        // throws and reset fails.
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        for (String name : CLASSES) {
            Field field = Class.forName(name).getDeclaredField("instance");
            if (Modifier.isStatic(field.getModifiers())) {
                field.setAccessible(true);
                field.set(null, null);
            }
        }
    }
}
