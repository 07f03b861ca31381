/*
 * Checks under Robolectric that both home-screen widget kinds follow the responder's state. The
 * test drives StatusHandler directly with action intents and then reads text views from each
 * widget's rendered view. It moves from no status, to the default profile turned on, to one reply
 * counted, and back to off. State lives in the AppDatabase instance and the app's singletons, and
 * tearDown clears these after each test.
 */
package com.zalneren.callsautoresponder;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.zalneren.callsautoresponder.callreceiver.StatusHandler;
import com.zalneren.callsautoresponder.db.AppDatabase;
import com.zalneren.callsautoresponder.widget.CallsAutoresponderWidget;
import com.zalneren.callsautoresponder.widget.OneStatusWidget;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** The home-screen widgets show the running status and the reply counter, and follow changes. */
@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {

    private final Context app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() throws Exception {
        // Clears the shared singletons so the next test starts as a new process would, without
        // this test's database or widget state.
        AppSingletons.reset();
    }

    private void handle(Intent intent) {
        // Builds and creates the service, then runs handleIntent on the test thread, so the widget
        // updates it makes are done before the next assertion reads the views.
        Robolectric.buildIntentService(StatusHandler.class, intent).create().handleIntent();
    }

    private Intent action(String action) {
        return new Intent(app, StatusHandler.class).setAction(action);
    }

    /**
     * Casts the found view, so an id that is not a TextView throws ClassCastException, and a
     * missing id gives a NullPointerException.
     */
    private static String text(View widget, int id) {
        return ((TextView) widget.findViewById(id)).getText().toString();
    }

    @Test
    public void widgetsShowTheRunningStatusAndCounterAndTurnOff() {
        // createWidget registers a widget of the given provider class and layout and returns its
        // id; getViewFor later returns that widget's view as last updated.
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int main = widgets.createWidget(CallsAutoresponderWidget.class, R.layout.calls_autoresponder_widget);
        int one = widgets.createWidget(OneStatusWidget.class, R.layout.one_status_widget);
        String off = app.getString(R.string.widget_no_status);
        assertEquals(off, text(widgets.getViewFor(main), R.id.widget_status_text));
        assertEquals(off, text(widgets.getViewFor(one), R.id.widget_status_text));

        handle(action("com.zalneren.callsautoresponder.ACTION_DEFAULT_ON"));

        AppDatabase database = AppDatabase.getInstance(app);
        int running = database.getCurrentProfileId();
        String name = database.getProfile(running, false).getStatus().getName();
        // The widget_status text holds a %s placeholder, and the status name of the running
        // profile fills it.
        String shown = app.getString(R.string.widget_status).replace("%s", name);
        assertEquals(shown, text(widgets.getViewFor(main), R.id.widget_status_text));
        assertEquals(shown, text(widgets.getViewFor(one), R.id.widget_status_text));
        // The counter starts at zero right after the profile is turned on.
        assertEquals(app.getString(R.string.sent_messages_count_txt).replace("%s", "0"),
                text(widgets.getViewFor(main), R.id.widget_counter_text));

        // a reply of the running profile was sent
        long sent = database.getSendingMessagesTbl().addForContact(running, 1, 1, name, null, 0, "+15551234567", 1, null);
        // The increment action carries the id of the sending row just added; only the main
        // widget's counter is checked, and it must read 1.
        handle(action("com.zalneren.callsautoresponder.ACTION_INCREMENT_WIDGET").putExtra("sending_msg_id", sent));

        assertEquals(app.getString(R.string.sent_messages_count_txt).replace("%s", "1"),
                text(widgets.getViewFor(main), R.id.widget_counter_text));

        handle(action("com.zalneren.callsautoresponder.ACTION_DEFAULT_OFF"));

        // Turning off brings both widgets back to the no-status text they showed before anything
        // ran.
        assertEquals(off, text(widgets.getViewFor(main), R.id.widget_status_text));
        assertEquals(off, text(widgets.getViewFor(one), R.id.widget_status_text));
    }
}
