/*
 * Shows and edits the profiles of one status type inside SetProfile, which holds the shared state:
 * selectedProfile, selectedIds, and the methods that turn profiles on or off and notify listeners.
 * Each tab registers as a refresh listener while its view exists. After any on/off change,
 * notifyProfileListeners makes every registered tab reload its list from AppDatabase. Clicks and
 * context menu items first store the tapped profile in selectedProfile and then ask SetProfile to
 * open a screen.
 */
package com.zalneren.callsautoresponder.screen;

import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.zalneren.callsautoresponder.R;
import com.zalneren.callsautoresponder.data.Profile;
import com.zalneren.callsautoresponder.db.AppDatabase;

import java.util.ArrayList;

/**
 * One tab of SetProfile: the profiles of one status type, each with its on/off box. A click opens
 * the profile's schedule, a long click offers the schedule or the status, and the box on top turns
 * every profile of the type on or off.
 */
public class ProfileFragment extends Fragment implements SetProfile.ProfileRefreshListener {

    /**
     * Refilled from the database on every loadProfiles call, and never edited in place.
     */
    private ArrayAdapter<Profile> adapter;
    private CheckBox allCheckBox;

    /**
     * The type is kept in the arguments, so it survives the fragment being recreated; it also
     * serves as the group id of this tab's context menu items.
     */
    public static ProfileFragment newInstance(int type, int emptyTextRes) {
        ProfileFragment fragment = new ProfileFragment();
        Bundle args = new Bundle();
        args.putInt("type", type);
        args.putInt("empty_text", emptyTextRes);
        fragment.setArguments(args);
        return fragment;
    }

    public int getType() {
        return getArguments().getInt("type");
    }

    /**
     * The host must be a SetProfile; any other activity makes this cast throw ClassCastException.
     */
    private SetProfile getSetProfile() {
        return (SetProfile) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.profile_fragment, container, false);
        ListView listView = view.findViewById(R.id.profile_list);
        TextView emptyView = view.findViewById(R.id.profile_empty);
        emptyView.setText(getArguments().getInt("empty_text"));
        listView.setEmptyView(emptyView);
        adapter = new ProfileAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                getSetProfile().selectedProfile = adapter.getItem(position);
                getSetProfile().openSetScreen();
            }
        });
        registerForContextMenu(listView);
        allCheckBox = view.findViewById(R.id.profile_all);
        allCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The box's state after the click is used. The notify that follows reloads every
                // tab, which sets each tab's box again from the stored flags.
                getSetProfile().turnAllProfiles(allCheckBox.isChecked());
                getSetProfile().notifyProfileListeners();
            }
        });
        // Registration comes before the first load and is undone in onDestroyView, so a tab whose
        // view is gone is never reloaded.
        getSetProfile().addProfileRefreshListener(this);
        loadProfiles();
        return view;
    }

    @Override
    public void onDestroyView() {
        getSetProfile().removeProfileRefreshListener(this);
        super.onDestroyView();
    }

    /**
     * The engine calls this from its own thread, so the list is reloaded on the UI thread.
     */
    @Override
    public void onProfileRefresh() {
        // A detached fragment has no activity, and then the refresh is skipped.
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    loadProfiles();
                }
            });
        }
    }

    private void loadProfiles() {
        ArrayList<Profile> profiles = AppDatabase.getInstance(getContext()).getProfileDao().getProfilesByType(getType());
        adapter.clear();
        // An empty list leaves the box unchecked; with three profiles of which one is off, the
        // and-chain ends false and the box is unchecked too.
        boolean allActive = !profiles.isEmpty();
        for (Profile profile : profiles) {
            adapter.add(profile);
            allActive &= profile.isActive();
        }
        allCheckBox.setChecked(allActive);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // The long-pressed row is stored on the activity here because onContextItemSelected reads
        // it from there later.
        int position = ((AdapterView.AdapterContextMenuInfo) menuInfo).position;
        getSetProfile().selectedProfile = adapter.getItem(position);
        // Item 1 opens the schedule and item 2 the status editor.
        menu.add(getType(), 1, 0, R.string.btn_set_time);
        menu.add(getType(), 2, 0, R.string.edit_status);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Every tab gets the selection, so only the tab that built the menu answers it.
        if (item.getGroupId() != getType()) {
            return false;
        }
        Profile profile = getSetProfile().selectedProfile;
        if (item.getItemId() == 1) {
            getSetProfile().openSetScreen();
        } else {
            getSetProfile().openEditStatus(profile.getStatusId(), profile.getStatus().getType());
        }
        return true;
    }

    public void clearSelection(Menu menu) {
        getSetProfile().selectedProfile = null;
    }

    /**
     * Keeps SetProfile's shared selectedIds in step with a row's selection box. The id is a boxed
     * Long, so remove takes it as the element to drop, and the contains check stops the same id
     * from being added twice.
     */
    public void toggleItemCheck(int position, boolean isChecked) {
        Long id = (long) adapter.getItem(position).getId();
        if (!isChecked) {
            getSetProfile().selectedIds.remove(id);
        } else if (!getSetProfile().selectedIds.contains(id)) {
            getSetProfile().selectedIds.add(id);
        }
    }

    private class ProfileAdapter extends ArrayAdapter<Profile> {

        ProfileAdapter() {
            super(ProfileFragment.this.getContext(), R.layout.profile_item);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView != null ? convertView
                    : LayoutInflater.from(getContext()).inflate(R.layout.profile_item, parent, false);
            final Profile profile = getItem(position);
            // The selection box is set from selectedIds only when updateCheckBox returns true for
            // this position.
            BaseActivity.CheckBoxHolder holder = new BaseActivity.CheckBoxHolder();
            holder.bindViews(view);
            if (getSetProfile().updateCheckBox(position, holder)) {
                holder.checkBox.setChecked(getSetProfile().selectedIds.contains((long) profile.getId()));
            }
            ((TextView) view.findViewById(R.id.text)).setText(profile.getName() + "\n" + profile.getTimeString());
            CheckBox activeBox = view.findViewById(R.id.profile_active);
            // A recycled row still carries the listener of the profile it showed before. Clearing
            // it first stops setChecked from turning that other profile on or off.
            activeBox.setOnCheckedChangeListener(null);
            activeBox.setChecked(profile.isActive());
            activeBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // turnProfile receives only the new state, so the row's profile is put in
                    // selectedProfile first.
                    getSetProfile().selectedProfile = profile;
                    getSetProfile().turnProfile(isChecked);
                    getSetProfile().notifyProfileListeners();
                }
            });
            return view;
        }
    }
}
