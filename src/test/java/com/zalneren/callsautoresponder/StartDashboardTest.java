/*
 * Tests the app's start under Robolectric through StartApp.startLauncher, then the launcher
 * activity's dashboard tiles and drawer. Every test except the first saves run_status 4 before
 * starting, so the launcher skips the first-start restore and tutorial; the first test checks that
 * flow itself. Each click is followed by idling the main looper, and then the next started intent
 * is read from the activity's shadow; that is how every navigation is checked. tearDown resets the
 * app singletons so that settings and database rows written by one test do not reach the next.
 */
package com.zalneren.callsautoresponder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListView;

import com.zalneren.callsautoresponder.data.MenuData;
import com.zalneren.callsautoresponder.data.SettingsHandler;
import com.zalneren.callsautoresponder.db.AppDatabase;
import com.zalneren.callsautoresponder.screen.BackupRestore;
import com.zalneren.callsautoresponder.screen.BuyKeywords;
import com.zalneren.callsautoresponder.screen.EditResponderStatus;
import com.zalneren.callsautoresponder.screen.EditSubscriptionMessage;
import com.zalneren.callsautoresponder.screen.GroupChooser;
import com.zalneren.callsautoresponder.screen.Help;
import com.zalneren.callsautoresponder.screen.MainActivity;
import com.zalneren.callsautoresponder.screen.ReportsList;
import com.zalneren.callsautoresponder.screen.SetProfile;
import com.zalneren.callsautoresponder.screen.SetResponderStatus;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The Application and the manifest's launcher activity on a fresh install and after it. */
@RunWith(RobolectricTestRunner.class)
public class StartDashboardTest {

    /**
     * Robolectric creates a new Application for each test.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() throws Exception {
        // Runs after each test, whether it passed or failed.
        AppSingletons.reset();
    }

    private Activity startAfterFirstStart() throws Exception {
        // The value must be saved before the launcher activity is built, because the first-start
        // check happens during its start.
        SettingsHandler.getInstance(app).saveInt("run_status", 4, true);
        return StartApp.startLauncher(app);
    }

    @Test
    public void freshInstallOffersRestoreThenTheTutorial() throws Exception {
        assertTrue(app instanceof CallsAutoresponderApplication);
        // the Application opened the database and wrote its default rows
        assertFalse(AppDatabase.getInstance(app).getMenuTable().getVisibleMenuItems().isEmpty());

        Activity main = StartApp.startLauncher(app);

        assertTrue(main instanceof MainActivity);
        // The restore screen is started for a result, because its answer is handed back to the
        // main screen later.
        ShadowActivity.IntentForResult restore = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(BackupRestore.class.getName(), restore.intent.getComponent().getClassName());
        // While the restore is offered, the dashboard tiles are not on the screen.
        assertNull(main.findViewById(R.id.create_layout));

        // the user skips the restore; Android hands its result back to the main screen
        Activity backup = Robolectric.buildActivity(BackupRestore.class, restore.intent).setup().get();
        backup.findViewById(R.id.btn_skip).performClick();
        assertTrue(backup.isFinishing());
        // The result code is copied from the finished restore screen, as Android would deliver it.
        shadowOf(main).receiveResult(restore.intent, shadowOf(backup).getResultCode(), null);

        // After the result comes back, the main screen opens Help with first_start set and
        // finishes itself.
        Intent help = shadowOf(main).getNextStartedActivity();
        assertEquals(Help.class.getName(), help.getComponent().getClassName());
        assertTrue(help.getBooleanExtra("first_start", false));
        assertTrue(main.isFinishing());
    }

    @Test
    public void dashboardShowsItsTilesAndTheDrawerListsTheMenuTable() throws Exception {
        Activity activity = startAfterFirstStart();

        for (int tile : new int[] {R.id.create_layout, R.id.set_time_layout, R.id.activate_layout,
                R.id.reports, R.id.help}) {
            // isShown also requires every ancestor to be visible, not only the tile itself.
            View view = activity.findViewById(tile);
            assertNotNull(view);
            assertTrue(view.isShown());
        }
        ExpandableListView drawer = activity.findViewById(R.id.left_drawer);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < drawer.getExpandableListAdapter().getGroupCount(); i++) {
            shown.add(((MenuData) drawer.getExpandableListAdapter().getGroup(i)).getName());
        }
        List<String> rows = new ArrayList<>();
        for (MenuData row : AppDatabase.getInstance(app).getMenuTable().getVisibleMenuItems()) {
            rows.add(row.getName());
        }
        // List equality compares order too, so the drawer must list the table's rows in the same
        // order.
        assertEquals(rows, shown);
        assertTrue(shown.contains(app.getString(R.string.menu_about)));
    }

    @Test
    public void eachTileOpensItsScreen() throws Exception {
        Activity activity = startAfterFirstStart();

        assertOpens(activity, R.id.create_layout, EditResponderStatus.class);
        assertOpens(activity, R.id.set_time_layout, SetResponderStatus.class);
        assertOpens(activity, R.id.activate_layout, SetProfile.class);
        assertOpens(activity, R.id.reports, ReportsList.class);
    }

    @Test
    public void groupAndCreditTilesOpenTheirScreensUnderPlainHeadings() throws Exception {
        Activity activity = startAfterFirstStart();

        assertOpens(activity, R.id.groups_management, GroupChooser.class);
        assertOpens(activity, R.id.buy_credits, BuyKeywords.class);
        // the keyword and subscription rows' headings are title lines, not tiles
        assertFalse(activity.findViewById(R.id.keyword_layout).isClickable());
        assertFalse(activity.findViewById(R.id.subscription_layout).isClickable());
    }

    @Test
    public void drawerItemOpensItsScreen() throws Exception {
        Activity activity = startAfterFirstStart();

        clickDrawerRow(activity, app.getString(R.string.menu_about));

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.zalneren.callsautoresponder.screen.About", next.getComponent().getClassName());
    }

    @Test
    public void subscriptionManagementTileAndDrawerRowReadWhatTheyOpen() throws Exception {
        Activity activity = startAfterFirstStart();

        assertEquals(Arrays.asList("Opt-in and opt-out texts"),
                StartApp.texts(activity.findViewById(R.id.subscr_management)));
        assertOpens(activity, R.id.subscr_management, EditSubscriptionMessage.class);
        // clickDrawerRow does nothing when no row has this name; in that case the assertNotNull
        // below is what fails.
        clickDrawerRow(activity, "Opt-in and opt-out texts");
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertNotNull("no drawer row reads so", next);
        assertEquals(EditSubscriptionMessage.class.getName(), next.getComponent().getClassName());
    }

    /**
     * Clicks every group whose name matches. It converts the group index to a flat position first,
     * because expanded children before it would shift the row's place in the list.
     */
    private static void clickDrawerRow(Activity activity, String name) {
        ExpandableListView drawer = activity.findViewById(R.id.left_drawer);
        for (int i = 0; i < drawer.getExpandableListAdapter().getGroupCount(); i++) {
            MenuData item = (MenuData) drawer.getExpandableListAdapter().getGroup(i);
            if (name.equals(item.getName())) {
                drawer.performItemClick(null, drawer.getFlatListPosition(
                        ExpandableListView.getPackedPositionForGroup(i)), i);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void assertOpens(Activity activity, int tile, Class<?> screen) {
        activity.findViewById(tile).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // getNextStartedActivity removes the intent it returns, so successive assertOpens calls on
        // one activity each see only their own click's intent.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertNotNull("tile opened nothing: " + screen.getSimpleName(), next);
        assertEquals(screen.getName(), next.getComponent().getClassName());
    }
}
