/*
 * Shows, for one status, how many contacts are in its emergency and personalized lists and how
 * many numbers it blocks, and opens the matching editor when a row is tapped. The status id comes
 * in with the launching intent and is passed on to each editor. The counts are read from the
 * database when the screen is created and again whenever an editor returns. Small info icons
 * beside each row pop up a description anchored to the screen's root container.
 */
package com.zalneren.callsautoresponder.screen;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import app.logging.Logger;
import app.res.DrawableIds;
import com.zalneren.callsautoresponder.R;
import app.res.ViewIds;
import com.zalneren.callsautoresponder.db.AppDatabase;

/**
 * Activity for configuring the lists of a specific status
 * - emergency list
 * - personalized list
 * - block list
 */
public class ReplayStatusListsEditor extends BaseActivity {

    private static final String logTag = "ReplayStatusListsEditor";

    private View emergencyView;
    private View personalizedView;
    private View blockView;
    /**
     * Id of the status whose lists are counted and opened; it is -1 when the launching intent has
     * no "status_id" extra, and the queries then run with -1.
     */
    private int statusId;

    private ImageView emergencyTooltip;
    private ImageView personalizedTooltip;
    private ImageView blockTooltip;

    private TextView emergencyCount;
    private TextView personalizedCount;
    private TextView blockCount;
    private Button cancelButton8;

    /**
     * Shared database instance; it is used only by the count queries that initData starts.
     */
    private AppDatabase dbHelper;

    @Override
    protected boolean initContent(Bundle savedInstanceState) {
        if (Logger.LOG) {
            Logger.e(logTag, "initialization");
        }

        dbHelper = AppDatabase.getInstance(context);

        statusId = getIntent().getIntExtra("status_id", -1);

        setContentView(R.layout.replay_status_lists_editor);
        initToolBarDefault(R.string.choose_contacts, DrawableIds.ic_home_white, false);

        emergencyView = findViewById(ViewIds.emergency);
        personalizedView = findViewById(ViewIds.personalized);
        blockView = findViewById(ViewIds.block);

        emergencyTooltip = (ImageView) findViewById(ViewIds.emergency_tooltip);
        personalizedTooltip = (ImageView) findViewById(ViewIds.personalized_tooltip);
        blockTooltip = (ImageView) findViewById(ViewIds.block_tooltip);

        emergencyCount = (TextView) findViewById(ViewIds.emergency_count);
        personalizedCount = (TextView) findViewById(ViewIds.personilized_count);
        blockCount = (TextView) findViewById(ViewIds.block_count);
        cancelButton8 = (Button) findViewById(ViewIds.btn_cancel);

        // Counts are loaded only after every view has been looked up, because initData writes into
        // the count TextViews.
        initData();
        setupTooltipClicks();
        setupClickListeners();

        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (Logger.LOG) {
            Logger.e(logTag, "onActivityResult requestCode " + requestCode + " resultCode " + resultCode);
        }
        // Any returning editor triggers a reload of all three counters, whatever its request or
        // result code, so changes made there show up here.
        initData();
    }

    /**
     * Each row opens its own editor. Cancel just closes the screen because this screen writes
     * nothing itself.
     */
    private void setupClickListeners() {

        cancelButton8.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Logger.LOG) {
                    Logger.e(logTag, "Click on Cancel");
                }
                finish();
            }
        });

        emergencyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openEditContactList();
            }
        });

        personalizedView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPersonalizedContactList();
            }
        });

        blockView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openBlockList();
            }
        });
    }

    private void initData() {
        if (Logger.LOG) {
            Logger.e(logTag, "initData " );
        }
        // List id 1 is the emergency list and 2 the personalized list. The open methods below send
        // the same ids as "list_type", so each counter and its editor refer to the same list.
        initListCounter(1, emergencyCount);
        initListCounter(2, personalizedCount);
        updateBlockCounter();
    }

    /**
     * The block count comes from the block-list table, not the contact-list table, so it is
     * handled apart from initListCounter. It is skipped if the layout has no such view.
     */
    private void updateBlockCounter() {
        if (blockCount != null) {
            int count = dbHelper.getBlockListDao().getBlockedCount(statusId);
            if (Logger.LOG) {
                Logger.e(logTag, "initBlockCounter");
            }
            blockCount.setText(String.valueOf(count));
        }
    }

    /**
     * Queries the number of contacts stored for this status under listId and shows it as plain
     * decimal text, e.g. 5 contacts shows "5". A null TextView skips the query entirely.
     */
    private void initListCounter(int listId, TextView countText) {
        if (Logger.LOG) {
            Logger.e(logTag, "initListCounters " + listId);
        }
        if (countText != null) {
            int count = dbHelper.getContactListDao().getContactsCount(statusId, listId);
            countText.setText(String.valueOf(count));
        }
    }

    /**
     * Each tooltip is wired only if its icon exists in the layout. All three anchor their popup to
     * the same rlc container and differ only in the description string.
     */
    private void setupTooltipClicks() {
        if (emergencyTooltip != null) {
            emergencyTooltip.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showTooltipAt(emergencyTooltip, R.string.emergency_desc, findViewById(ViewIds.rlc));
                }
            });
        }

        if (personalizedTooltip != null) {
            personalizedTooltip.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showTooltipAt(personalizedTooltip, R.string.personalized_desc, findViewById(ViewIds.rlc));
                }
            });
        }
        if (blockTooltip != null) {
            blockTooltip.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showTooltipAt(blockTooltip, R.string.blocklist_desc, findViewById(ViewIds.rlc));
                }
            });
        }
    }

    /**
     * onActivityResult does not tell request codes 4, 2 and 3 apart. The block editor receives
     * only the status id, with no list type.
     */
    private void openBlockList() {
        Intent intent = new Intent(this.context, BlockList.class);
        intent.putExtra("status_id", this.statusId);
        startActivityForResult(intent, 4);
    }

    private void openEditContactList() {
        Intent intent = new Intent(this.context, EditContactList.class);
        intent.putExtra("status_id", this.statusId);
        intent.putExtra("list_type", 1);
        startActivityForResult(intent, 2);
    }

    private void openPersonalizedContactList() {
        Intent intent = new Intent(this.context, PersonalizedContactList.class);
        intent.putExtra("status_id", this.statusId);
        intent.putExtra("list_type", 2);
        startActivityForResult(intent, 3);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Returning false keeps the menu from being displayed at all.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // No options menu on this screen
        return false;
    }
}
