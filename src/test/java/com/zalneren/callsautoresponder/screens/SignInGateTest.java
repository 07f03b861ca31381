/*
 * Checks that cancelling the drawer's sign-in leaves the user signed out and counts each failure.
 * The test writes starting preferences, creates the package's content providers and starts
 * MainActivity. It then twice clicks the sign-in drawer item, expects a sign-in intent started for
 * a result and answers it RESULT_CANCELED. Afterwards it checks the stored login flag, the error
 * count and the layout on show.
 */
package com.zalneren.callsautoresponder.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.Context;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import com.firebase.ui.auth.AuthUI;
import com.zalneren.callsautoresponder.R;
import com.zalneren.callsautoresponder.data.MenuData;
import com.zalneren.callsautoresponder.data.SettingsHandler;
import com.zalneren.callsautoresponder.outside.RecordingJobScheduler;
import com.zalneren.callsautoresponder.screen.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** The drawer's sign-in goes through the Firebase UI stand-in, which never signs in. */
@RunWith(RobolectricTestRunner.class)
public class SignInGateTest {

    @After
    public void tearDown() throws Exception {
        RecordingJobScheduler.prepare();
    }

    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Finds the top-level drawer group whose MenuData name equals name and clicks it with no view.
     * Throws AssertionError when no group matches, so a renamed item fails the test instead of
     * being skipped.
     */
    private void clickDrawerItem(MainActivity main, String name) {
        ExpandableListView drawer = main.findViewById(R.id.left_drawer);
        ExpandableListAdapter items = drawer.getExpandableListAdapter();
        for (int i = 0; i < items.getGroupCount(); i++) {
            if (name.equals(((MenuData) items.getGroup(i)).getName())) {
                drawer.performItemClick(null, i, items.getGroupId(i));
                return;
            }
        }
        throw new AssertionError("no drawer item " + name);
    }

    @Test
    public void cancelledSignInsLeaveTheUserSignedOut() throws Exception {
        // Written with commit(), which finishes the write before returning, so the activity reads
        // these values when it starts.
        app.getSharedPreferences("CallAR", Context.MODE_PRIVATE).edit()
                .putInt("run_status", 4).putBoolean("has_facebook_login", true).commit();
        // Creates each provider declared in the app's package, so the content URIs the activity
        // uses have a provider behind them. Class.forName throws if a declared class is missing.
        for (ProviderInfo provider : app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers) {
            Robolectric.buildContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class)).create(provider);
        }
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        // Two cancelled attempts, so the error count checked below must be 2.
        for (int attempt = 0; attempt < 2; attempt++) {
            clickDrawerItem(main, app.getString(R.string.menu_facebook_login));
            // If the click started nothing for a result this is null, and the next line then
            // throws NullPointerException.
            ShadowActivity.IntentForResult signIn = shadowOf(main).getNextStartedActivityForResult();
            assertEquals(AuthUI.ACTION_SIGN_IN, signIn.intent.getAction());
            // Answers with no data, as when the user backs out of sign-in.
            shadowOf(main).receiveResult(signIn.intent, Activity.RESULT_CANCELED, null);
        }

        SettingsHandler settings = SettingsHandler.getInstance(app);
        assertFalse(settings.getBoolean("user_login", false));
        assertEquals(2, settings.getInt("fierbase_login_error_count", 0));
        // isShown is true only when the view and all its ancestors are visible and attached.
        assertTrue(main.findViewById(R.id.create_layout).isShown());
    }
}
