/*
 * Shows the statuses of type 1 from the app database as a selectable list and writes the chosen
 * status id back as the default status. At construction, initialize reads the statuses and the
 * stored default id. It fills the entries with names and the entry values with ids in matching
 * order, or it hides the preference when UiConst reports no default status. Each change
 * notification then saves the current value through the settings DAO, and the summary shows the
 * selected id in place of "%s".
 */
package com.zalneren.callsautoresponder.screen.preference;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.ListPreference;

import app.logging.Logger;

import com.zalneren.callsautoresponder.data.Status;
import com.zalneren.callsautoresponder.data.UiConst;
import com.zalneren.callsautoresponder.db.AppDatabase;

import java.util.ArrayList;

public class DefaultStatusListPreferences extends ListPreference {
    private AppDatabase database;
    private ArrayList<Status> statuses;



    public DefaultStatusListPreferences(Context context) {
        super(context);
        initialize(context);
    }

    public DefaultStatusListPreferences(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }

    /**
     * Index i of the result pairs with index i of statusNames, so the list shows a name but stores
     * the matching id as a string.
     */
    private String[] statusIds(ArrayList<Status> list) {
        String[] arr = new String[list.size()];
        for (int i = 0; i < list.size(); i++) {
            arr[i] = String.valueOf(list.get(i).getId());
        }
        return arr;
    }

    private String[] statusNames(ArrayList<Status> list) {
        String[] arr = new String[list.size()];
        for (int i = 0; i < list.size(); i++) {
            arr[i] = list.get(i).getName();
        }
        return arr;
    }

    private void initialize(Context context) {
        database = AppDatabase.getInstance(context);

        boolean hasDefaultStatus = UiConst.hasDefaultStatus(context);
        Logger.debug("DefaultStatusListPreferences", "initialization hasDefaultStatus=" + hasDefaultStatus);
        if (hasDefaultStatus) {
            // Both DAO calls run directly inside the constructor, before the preference is
            // attached to any screen.
            statuses = database.statusDao().getStatusesByType(1);
            int defaultStatusId = database.settingsDao().getDefaultStatusId();
            String[] names = statusNames(statuses);
            String[] ids = statusIds(statuses);
            setEntries(names);
            setEntryValues(ids);
            // The stored id becomes text, so id 3 becomes "3" and matches the entry value built
            // for that status.
            setDefaultValue(""+defaultStatusId);
            setVisible(true);

        } else {
            setVisible(false);
        }
    }

    /**
     * The stored string value is parsed back to an int before it is saved as the default status
     * id; "3" becomes 3.
     */
    private void saveDefaultStatus() {
        String statusId = getValue();
        database.settingsDao().setDefaultStatusId(Integer.valueOf(statusId));
    }

    @Override
    protected void notifyChanged() {
        super.notifyChanged();
        // This runs after the superclass notification, so every change notification, not only a
        // user pick, writes the current value to the database.
        saveDefaultStatus();
    }

    @Override
    public CharSequence getSummary() {

        CharSequence superSummary = super.getSummary();

        // "%s" in the summary is replaced with the selected value, which is the status id, not the
        // status name.
        CharSequence replacedSummary = superSummary.toString().replace("%s", getValue());

        return replacedSummary;
    }
}
