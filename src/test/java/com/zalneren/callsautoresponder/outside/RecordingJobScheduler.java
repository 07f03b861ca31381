package com.zalneren.callsautoresponder.outside;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import androidx.core.content.FileProvider;

import com.zalneren.callsautoresponder.AppSingletons;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowJobScheduler;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Plays Android's job scheduler for the app's JobIntentServices: keeps the work items that
 * JobIntentService.enqueueWork hands to JobScheduler, and runJobs() runs each one on its service,
 * as the system would.
 */
@Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
public class RecordingJobScheduler extends ShadowJobScheduler.ShadowJobSchedulerImpl {

    /**
     * Static, so every shadow instance shares one queue; locked because work can be enqueued from
     * worker threads.
     */
    private static final List<Object[]> queue = new ArrayList<>();

    @Implementation
    @Override
    public int enqueue(JobInfo job, JobWorkItem work) {
        synchronized (queue) {
            queue.add(new Object[]{job, work});
        }
        // Still passes the job on, so the base shadow records it as well.
        return super.enqueue(job, work);
    }

    /** Runs the queued work (and the work it queues) on fresh service instances. */
    public static void runJobs() throws Exception {
        while (true) {
            Object[] next;
            synchronized (queue) {
                if (queue.isEmpty()) return;
                // First in, first out. The lock is released before the work runs, so work queued
                // meanwhile joins the queue and this loop picks it up.
                next = queue.remove(0);
            }
            JobInfo job = (JobInfo) next[0];
            Intent intent = ((JobWorkItem) next[1]).getIntent();
            Class<? extends Service> cls = Class.forName(job.getService().getClassName()).asSubclass(Service.class);
            // A new service instance for every work item.
            runWork(Robolectric.setupService(cls), intent);
        }
    }

    /**
     * Empties the queue and FileProvider's cache of an earlier test's folders. Also mounts
     * the external storage, as on a device, and drops the app's singletons of an earlier test.
     */
    public static void prepare() throws Exception {
        synchronized (queue) {
            queue.clear();
        }
        // Reads FileProvider's private static sCache by reflection; a library without that field
        // makes this throw NoSuchFieldException.
        Field paths = FileProvider.class.getDeclaredField("sCache");
        paths.setAccessible(true);
        ((Map<?, ?>) paths.get(null)).clear();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppSingletons.reset();
    }

    /** Hands one intent to a service's onHandleWork / onHandleIntent, as its worker thread would. */
    public static void runWork(Service service, Intent intent) throws Exception {
        // Walks up the class chain, since the method may be declared on a superclass; the first
        // match from the most derived class wins.
        for (Class<?> c = service.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if ((m.getName().equals("onHandleWork") || m.getName().equals("onHandleIntent"))
                        && m.getParameterCount() == 1 && m.getParameterTypes()[0] == Intent.class) {
                    // onHandleWork and onHandleIntent are protected, so access is forced.
                    m.setAccessible(true);
                    // An exception thrown by the work method arrives wrapped in
                    // InvocationTargetException.
                    m.invoke(service, intent);
                    return;
                }
            }
        }
        throw new IllegalArgumentException("no work method in " + service.getClass());
    }

    /** Waits up to 15 s for a condition that other threads make true, running the main looper. */
    public static boolean await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            // The main looper is idled each round, so callbacks posted to it can make the
            // condition true.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return true;
            Thread.sleep(50);
        }
        // One last check at the deadline, so a condition met during the final sleep still counts.
        return condition.getAsBoolean();
    }
}
