/*
 * Robolectric tests for the reports screens, each starting from one recorded reply of profile 3,
 * run 7. They check that ReportsList shows that run and removes it after a long-press and delete.
 * They also check that tapping the run opens ReportsDetailList, whose row shows the stored send
 * time formatted the way the app formats it. The last test checks that opening the list changes
 * neither the profiles count nor the record count. settle advances the main looper after each
 * screen start or action, so the rows that the view model posts have appeared.
 */
package com.zalneren.callsautoresponder.reports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Looper;
import android.text.format.DateFormat;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zalneren.callsautoresponder.R;
import com.zalneren.callsautoresponder.data.UiUtils;
import com.zalneren.callsautoresponder.db.AppDatabase;
import com.zalneren.callsautoresponder.db.SendingMessagesTbl;
import com.zalneren.callsautoresponder.screen.ReportsDetailList;
import com.zalneren.callsautoresponder.screen.ReportsList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Date;

/** The runs recorded in sending_mms_v2 are listed by ReportsList and can be deleted there. */
@RunWith(RobolectricTestRunner.class)
public class ReportsListTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private static void settle() {
        // the view model posts one row every 100 ms
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /** Records one reply of profile 3, run 7, as the engine does: queued, then sent. */
    private SendingMessagesTbl recordSentReply() {
        SendingMessagesTbl sent = AppDatabase.getInstance(app).getSendingMessagesTbl();
        // The insert returns the new row's id as a long; the status update below takes it as an
        // int.
        long id = sent.insertSentMessage(3, 7, 1, "In a meeting", null, 1, "+15550100", 1, false, null, "Ann", null);
        sent.updateMessageStatus((int) id, 2, 0);
        return sent;
    }

    @Test
    public void sentRunIsListedAndDeleted() {
        SendingMessagesTbl sent = recordSentReply();

        ReportsList screen = Robolectric.buildActivity(ReportsList.class).setup().get();
        settle();
        RecyclerView list = screen.findViewById(R.id.report_list);
        // One row, for run 7; its profile_name view shows the reply text "In a meeting".
        assertEquals(1, list.getAdapter().getItemCount());
        TextView name = list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.profile_name);
        assertEquals("In a meeting", name.getText().toString());

        // The long-press selects the run; the delete button then removes it, and a second settle
        // lets the emptied list post.
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.sent_list).performLongClick();
        screen.findViewById(R.id.btn_delete).performClick();
        settle();

        assertEquals(0, list.getAdapter().getItemCount());
        // Checks the table too, not only the adapter: no run ids may remain.
        assertTrue(sent.getRunIds().isEmpty());
    }

    @Test
    public void detailRowShowsWhenTheReplyWasSent() {
        recordSentReply();
        ReportsList screen = Robolectric.buildActivity(ReportsList.class).setup().get();
        settle();
        RecyclerView list = screen.findViewById(R.id.report_list);

        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.sent_list).performClick();
        Intent details = shadowOf(screen).getNextStartedActivity();
        ReportsDetailList detail = Robolectric.buildActivity(ReportsDetailList.class, details).setup().get();
        settle();

        RecyclerView rows = detail.findViewById(R.id.report_list);
        TextView time = rows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.start_sending_time);
        // The table holds exactly one row here, and longForQuery reads the first column of the
        // first row.
        long sent = DatabaseUtils.longForQuery(AppDatabase.getInstance(app).getReadableDatabase(),
                "SELECT sending_time FROM sending_mms_v2", null);
        // Formatted with the current date and the device's 24-hour setting, the same inputs the
        // row is expected to use.
        assertEquals(UiUtils.formatTimeAndDate(sent, new Date(), DateFormat.is24HourFormat(app)), time.getText().toString());
    }

    @Test
    public void loadingTheListKeepsTheProfilesAndTheRecords() {
        recordSentReply();
        AppDatabase db = AppDatabase.getInstance(app);
        // Counted before the screen loads, so any profile row added or removed by loading would
        // show up.
        long profiles = DatabaseUtils.queryNumEntries(db.getReadableDatabase(), "profilers");

        Robolectric.buildActivity(ReportsList.class).setup();
        settle();

        assertEquals(profiles, DatabaseUtils.queryNumEntries(db.getReadableDatabase(), "profilers"));
        assertEquals(1, DatabaseUtils.queryNumEntries(db.getReadableDatabase(), "sending_mms_v2"));
    }
}
