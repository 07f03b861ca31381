package com.zalneren.callsautoresponder;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.zalneren.callsautoresponder.data.SettingsHandler;

import stubs.ContactsProviderStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Starts the app as Android would: the Application named in the manifest (Robolectric creates it),
 * then the manifest's MAIN/LAUNCHER activity through create, start, resume; prints the texts on the
 * screen and saves target/start-screen.png (and target/start-drawer.png with the drawer open),
 * on a 360x640 dp screen.
 * Run: mvn -B test -Dtest=StartApp . The app's first start first offers a Drive restore and the
 * tutorial (settings key "run_status"); the start begins after that first start, as on a device
 * where it was done, unless -Dstart.fresh=true is given.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        stubs.AppServerStub.start(); // the app's server and the contacts provider, by their stand-ins
        Robolectric.setupContentProvider(stubs.ContactsProviderStub.class, android.provider.ContactsContract.AUTHORITY);
        System.out.println("Application: " + app.getClass().getName());
        // Boolean.getBoolean reads the system property, and an absent property counts as false.
        // The setting must be saved before the launcher is built.
        if (!Boolean.getBoolean("start.fresh")) {
            SettingsHandler.getInstance(app).saveInt("run_status", 4, true);
        }
        Activity activity = startLauncher(app);
        System.out.println("Activity: " + activity.getClass().getName()
                + (activity.isFinishing() ? " (finishing)" : ""));
        // getNextStartedActivity takes the intent off the queue. A launcher that forwards to
        // another screen is followed one step only.
        Intent next = shadowOf(activity).getNextStartedActivity();
        if (next != null && next.getComponent() != null) {
            // Android brings the activity that the launcher started to the front
            System.out.println("It started: " + next.getComponent().getClassName());
            activity = Robolectric.buildActivity(
                    Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            // Lets work posted during create, start and resume run before the screen is read.
            shadowOf(Looper.getMainLooper()).idle();
        }
        View decor = activity.getWindow().getDecorView();
        System.out.println("Texts on the screen:");
        for (String text : texts(decor)) {
            System.out.println("  " + text);
        }
        savePng(decor, "start-screen.png");
        DrawerLayout drawer = findDrawer(decor);
        if (drawer != null) {
            // With no animation, the drawer is fully open at once.
            drawer.openDrawer(GravityCompat.START, false);
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("Texts with the drawer menu open:");
            // The last child is taken as the menu panel, so the drawer must be the DrawerLayout's
            // last child.
            for (String text : texts(drawer.getChildAt(drawer.getChildCount() - 1))) {
                System.out.println("  " + text);
            }
            savePng(decor, "start-drawer.png");
        }
    }

    /**
     * Android creates the manifest's content providers when the process starts (Firebase initializes
     * there); Robolectric creates them only when first asked for, so this does it, by initOrder. The
     * contacts provider belongs to the host; its stand-in is registered here.
     */
    static void installProviders(Context app) throws Exception {
        ProviderInfo[] providers = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers;
        // Higher initOrder first: 100 is created before 0.
        Arrays.sort(providers, (a, b) -> b.initOrder - a.initOrder);
        for (ProviderInfo provider : providers) {
            // Passing the ProviderInfo lets the provider see its authority, as at process start.
            Robolectric.buildContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class))
                    .create(provider);
        }
        // the host's contacts provider, played by the stand-in
        Robolectric.setupContentProvider(ContactsProviderStub.class, ContactsContract.AUTHORITY);
    }

    /** The activity that the manifest names for MAIN/LAUNCHER, through its lifecycle. */
    static Activity startLauncher(Context app) throws Exception {
        installProviders(app);
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        ResolveInfo info = app.getPackageManager().resolveActivity(launch, 0);
        Class<? extends Activity> launcher = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
        // The intent the activity sees is made explicit, as a launcher's would be.
        launch.setClassName(app, launcher.getName());
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** The visible texts of a view tree, in drawing order. */
    static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        // The walk stops at a view that is not VISIBLE, so hidden subtrees are left out entirely.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            // Blank texts are dropped, and the rest are trimmed.
            if (text != null && text.toString().trim().length() > 0) {
                out.add(text.toString().trim());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }

    /**
     * Depth first; the first DrawerLayout found wins.
     */
    static DrawerLayout findDrawer(View view) {
        if (view instanceof DrawerLayout) {
            return (DrawerLayout) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                DrawerLayout found = findDrawer(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The build's own folder (target/), where the test classes were compiled to. */
    private static File buildDir() throws Exception {
        URL config = StartApp.class.getClassLoader().getResource("com/android/tools/test_config.properties");
        // Four steps climb out of com/android/tools to the classpath folder, the fifth to its
        // parent: .../target/x/com/android/tools/test_config.properties gives .../target.
        return new File(config.toURI()).getParentFile().getParentFile().getParentFile().getParentFile().getParentFile();
    }

    private static void savePng(View decor, String name) throws Exception {
        // An unlaid view has zero size, and createBitmap throws for a zero width or height, so it
        // is laid out first at 1080x1920 px.
        if (decor.getWidth() == 0 || decor.getHeight() == 0) {
            decor.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            decor.layout(0, 0, 1080, 1920);
        }
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File out = new File(buildDir(), name);
        try (FileOutputStream stream = new FileOutputStream(out)) {
            // PNG is lossless, so the quality of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("Saved " + out.getAbsolutePath() + " (" + bitmap.getWidth() + "x" + bitmap.getHeight() + ")");
    }
}
