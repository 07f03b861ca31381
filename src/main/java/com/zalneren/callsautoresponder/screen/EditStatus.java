/*
 * Drives a screen for choosing, adding, deleting and editing reply statuses of one screen type,
 * which a subclass supplies. initContent binds the views and sets their visibility. initData then
 * loads the statuses into the spinner, and initSelectedData fills the form from the chosen Status
 * and its stored message. A stored message is either plain text or a list of attachment rows,
 * which are rebuilt into AttachmentImageSpans inside messageEdit. saveData reads the form on the
 * UI thread and hands the values to SaveStatusTask. That task writes the message, its attachment
 * pieces and the status row in the background, then refreshes, navigates or closes. statusId and
 * currentStatus track the selection and are shared by nearly every method. Sub-screens report back
 * through onActivityResult request codes.
 */
package com.zalneren.callsautoresponder.screen;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.Selection;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;
import com.zalneren.callsautoresponder.CallsAutoresponderApplication;
import com.zalneren.callsautoresponder.callreceiver.StatusHandlerUtils;
import com.zalneren.callsautoresponder.data.Attachment;
import com.zalneren.callsautoresponder.data.ContactPlaceholders;
import com.zalneren.callsautoresponder.data.Message;
import com.zalneren.callsautoresponder.data.Status;
import com.zalneren.callsautoresponder.data.Status2;
import com.zalneren.callsautoresponder.data.SubscriptionData;
import com.zalneren.callsautoresponder.data.UiConst;
import com.zalneren.callsautoresponder.screen.dialog.AlertDialogFragment;
import com.zalneren.callsautoresponder.ui.AttachmentImageSpan;
import com.zalneren.callsautoresponder.utils.FileUtils;
import com.zalneren.callsautoresponder.utils.ProfileTimeUtils;
import com.zalneren.callsautoresponder.utils.SafeSpannableBuilder;

import app.res.DrawableIds;
import com.zalneren.callsautoresponder.R;
import com.zalneren.callsautoresponder.R;
import app.res.ViewIds;

import app.logging.Logger;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Base activity for status editing. Subclasses choose the screen type (the code handles 1 to 4)
 * and whether the message is editable. Those two answers decide which statuses are loaded, which
 * layouts are shown, how input is validated and which set-time screen opens next.
 */
@SuppressWarnings("ConstantConditions")
public abstract class EditStatus extends BaseActivity implements AdapterView.OnItemSelectedListener {

    private static final String TAG = "EditStatus";

    /**
     * Set to this in initContent and cleared in onDestroy. SaveStatusTask.onPostExecute checks it
     * before dismissing the dialog or closing, so a destroyed activity is not acted on.
     */
    protected EditStatus currentActivity;
    /**
     * Id of the status being edited, or -1 when none is chosen. It starts from the "status_id"
     * intent extra. It changes on spinner selection, when a status is added, and when a status is
     * deleted (reset to -1). List counters and sub-screens are all keyed by it.
     */
    private int statusId;
    /**
     * Rebuilt on every initStatuses call from the statuses of the current screen type, and set to
     * null in onDestroy. getSelectedStatus and closeIfEmpty read it, so it must exist before they
     * run.
     */
    private ArrayAdapter<Status> statusAdapter;
    /**
     * Subscription entries, loaded only when the subscription feature is on. They are searched by
     * type (4 and 7) for a message and keywords when group options are checked or re-checked on
     * resume.
     */
    private ArrayList<SubscriptionData> lists;
    /**
     * Built from all Status2 rows by initListAdapter, only when the subscription feature is on.
     * onResume treats an empty adapter as a reason to clear the respond-on-call flag.
     */
    private ArrayAdapter<Status2> listAdapter;
    /**
     * Replaced by each new SaveStatusTask constructor, so it always refers to the latest save. It
     * is shown only for saves with refresh set. It is dismissed either when that task ends or in
     * onDestroy.
     */
    private ProgressDialog progressDialog2;
    /**
     * The Status the form currently edits, taken from the spinner by initSelectedData. While it is
     * null, saveData does nothing and returns false, and addAttachment reports an error.
     */
    private Status currentStatus;
    /**
     * True from initContent until the first onPause. onResume runs its subscription re-checks only
     * when this is false, that is, when returning to an activity that was already paused.
     */
    private boolean isActive;
    // Views
    private Spinner statusSpinner;
    private ImageView addStatusButton;
    private ImageView deleteStatusButton;
    private EditText statusNameEdit;
    private EditText messageEdit;
    private Button saveButton;
    private Button setTimeButton;
    private ImageView attachmentButton;
    private ImageView tagButton;
    private ImageView importButton;
    // Sender list
    private View senderListLayout;
    private View responderListLayout;
    private ImageView senderTooltip;
    private ImageView senderEditButton;
    private TextView senderCountText;
    // Personalized list
    private View personalizedLayout;
    private View blockLayout;

    private ImageView personalizedTooltip;
    private ImageView blockTooltip;
    private ImageView keywordSentenceTooltip;

    private TextView personalizedCountText;
    private TextView blockCountText;
    // Keyword sentence
    private View keywordsLayout;
    private ImageView keywordTooltip;

    private EditText keywordsEdit;
    private CheckBox canBePartCheckBox;

    protected ToggleButton smsToggle;
    protected ToggleButton whatsappToggle;
    protected ToggleButton whatsappBusinessToggle;
    protected ToggleButton facebookToggle;
    protected ToggleButton googleVoiceToggle;
    protected ToggleButton hangoutsToggle;
    protected ToggleButton instagramToggle;
    protected ToggleButton telegramToggle;
    protected ToggleButton linkedinToggle;
    protected ToggleButton viberToggle;
    protected ToggleButton skypeToggle;

    protected View senderSubscriptionView;
    protected CheckBox privacyPolicyCheckBox;
    protected CheckBox optOutCheckBox;
    /**
     * Read from the "open_add" extra. While true, the add dialog opens at start and cancelling it
     * finishes the activity. A successful add clears it.
     */
    private boolean openAddDialog;

    /**
     * Screen type supplied by the subclass. It selects which statuses are listed, which set-time
     * class opens, which layouts are visible and whether keywords are validated.
     */
    protected abstract int getScreenType();
    private View socialLayout;

    private View secondLineLayout;
    private View secondLineText;
    private String paramString;

    /**
     * When this returns true, initContent calls the onExtraInit hook before visibility and data
     * are set up.
     */
    protected abstract boolean canEditMessage();

    /**
     * Order matters here. Views are bound before applyVisibility and initData use them. Saved
     * state is restored after initData, so the user's unsaved edits replace the values loaded from
     * the database. The add-dialog check runs last because it needs statusAdapter, which
     * initStatuses creates.
     */
    @Override
    protected boolean initContent(final Bundle instanceStatebundle) {
        if (Logger.enabled) {
            Logger.log(TAG, "initialization");
        }
        currentActivity = this;

        new Handler();
        isActive = true;

        setContentView(R.layout.edit_status);
        initToolBarDefault(R.string.edit_status, DrawableIds.ic_home_white, false);

        final Intent intent = getIntent();
        openAddDialog = intent.getBooleanExtra("open_add", false);
        // The default of -1 means no status was chosen. If exactly one status exists,
        // getSelectedStatus then picks it automatically.
        statusId = intent.getIntExtra("status_id", -1);

        statusSpinner = (Spinner) findViewById(ViewIds.statuses);
        addStatusButton = (ImageView) findViewById(ViewIds.add_status);
        deleteStatusButton = (ImageView) findViewById(ViewIds.delete_status);
        statusNameEdit = (EditText) findViewById(ViewIds.set_name);
        messageEdit = (EditText) findViewById(ViewIds.assign_msg);
        saveButton = (Button) findViewById(ViewIds.btn_save);
        setTimeButton = (Button) findViewById(ViewIds.btn_set_time);
        senderListLayout = findViewById(ViewIds.sender_list_data);
        senderTooltip = (ImageView) findViewById(ViewIds.sender_tooltip);
        senderEditButton = (ImageView) findViewById(ViewIds.sender_edit);
        senderCountText = (TextView) findViewById(ViewIds.sender_count);
        attachmentButton = (ImageView) findViewById(ViewIds.add_attachment);
        tagButton = (ImageView) findViewById(ViewIds.add_tag);
        importButton = (ImageView) findViewById(ViewIds.import_statuses);
        // Personalized layout
        responderListLayout = findViewById(ViewIds.responder_list_data);
        personalizedLayout = findViewById(ViewIds.personalized);
        blockLayout = findViewById(ViewIds.block);

        personalizedTooltip = (ImageView) findViewById(ViewIds.personalized_tooltip);
        blockTooltip = (ImageView) findViewById(ViewIds.block_tooltip);

        personalizedCountText = (TextView) findViewById(ViewIds.personilized_count);
        blockCountText = (TextView) findViewById(ViewIds.block_count);
        // Keyword sentence
        keywordsLayout = findViewById(ViewIds.keywords_layout);
        keywordTooltip = (ImageView) findViewById(ViewIds.keyword_tooltip);
        keywordsEdit = (EditText) findViewById(ViewIds.keywords);
        canBePartCheckBox = (CheckBox) findViewById(ViewIds.can_be_part);
        keywordSentenceTooltip = (ImageView) findViewById(ViewIds.keyword_in_sentence_tooltip);
        senderSubscriptionView = findViewById(ViewIds.sender_subscription);

        privacyPolicyCheckBox = (CheckBox) findViewById(ViewIds.add_priv_policy_to_opt_in_cb);
        optOutCheckBox = (CheckBox) findViewById(ViewIds.add_opt_out_msg_cb);

        socialLayout = findViewById(ViewIds.including_social);

        secondLineLayout = findViewById(ViewIds.including_secondline);
        secondLineText = findViewById(ViewIds.including_secondline_txt);

        smsToggle = (ToggleButton) findViewById(ViewIds.sms_resp);
        whatsappToggle = (ToggleButton) findViewById(ViewIds.whatsapp_resp);
        whatsappBusinessToggle = (ToggleButton) findViewById(ViewIds.whatsapp_business_resp);
        facebookToggle = (ToggleButton) findViewById(ViewIds.facebook_resp);
        googleVoiceToggle = (ToggleButton) findViewById(ViewIds.google_voice_resp);
        hangoutsToggle = (ToggleButton) findViewById(ViewIds.hangouts_resp);
        instagramToggle = (ToggleButton) findViewById(ViewIds.instagram_resp);
        telegramToggle = (ToggleButton) findViewById(ViewIds.telegram_resp);
        linkedinToggle = (ToggleButton) findViewById(ViewIds.linkedin_resp);
        viberToggle = (ToggleButton) findViewById(ViewIds.viber_resp);
        skypeToggle = (ToggleButton) findViewById(ViewIds.skype_resp);

        final ScrollView scrollView = (ScrollView) findViewById(ViewIds.scrl);
        // Lets messageEdit scroll its own text inside the outer ScrollView. The parent is told not
        // to intercept touches until the finger lifts. Returning false keeps the EditText's normal
        // touch handling.
        messageEdit.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (v.getId() == ViewIds.assign_msg) {
                    v.getParent().requestDisallowInterceptTouchEvent(true);
                    if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
                        v.getParent().requestDisallowInterceptTouchEvent(false);
                    }
                }
                return false;
            }
        });

        if (canEditMessage()) {
            onExtraInit();
        }

        // Runs before initData because initSelectedData may show keywordsLayout again for keyword
        // statuses, overriding the defaults set here.
        applyVisibility();

        // Loads the statuses and fills the form. The selected status may replace statusId here,
        // when exactly one status exists.
        initData();

        setupTooltipListeners();

        setupClickListeners();

        initListAdapter();
        // Runs after initData because it reads the currentStatus set there.
        selectListItem();

        // Restores unsaved text and attachment spans over the freshly loaded values.
        // onRestoreInstanceState applies the same bundle again later.
        if (instanceStatebundle != null) {
            restoreState(instanceStatebundle);
        }

        // For example, when started with status_id -1 and no statuses of this type exist, the add
        // dialog opens at once. Cancelling it then finishes the screen through closeIfEmpty.
        if (openAddDialog || (statusId < 0 && statusAdapter.isEmpty())) {
            showAddStatusDialog();
        }

        if (UiConst.hasSubscription(context)) {
            lists = database.getSubscriptionData().getSubscriptions(-1);
        }

        return true;
    }

    protected void onExtraInit() {

    }

    /**
     * Returns true only when every result is PERMISSION_GRANTED. An empty results array also
     * returns true.
     */
    @Override
    protected boolean isAllPermissionsGranted(final int[] grantResults) {
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Refreshes the counter for list type 2 (the personalized list) and the block-list counter.
     * Both are keyed by statusId, so call this after statusId changes.
     */
    protected void initListsCounters() {
        if (Logger.enabled) {
            Logger.log(TAG, "initListsCounters");
        }

        updateListCounter(2, personalizedCountText);

        initBlockCounter();
    }

    /**
     * Reads the block-list size for the current statusId from the database on each call.
     */
    private void initBlockCounter() {
        int blockCount = database.getBlockListData().getCount(statusId);

        if (Logger.enabled) {
            Logger.log(TAG, "initBlockCounter");
        }

        blockCountText.setText(String.valueOf(blockCount));
    }

    /**
     * Request codes come from the launch sites in this class: 5 is the attachment chooser, 7 the
     * sender list editor, 9 the CSV import. 3 (personalized list) and 4 (block list) have no case
     * of their own, so they reach the default branch and refresh both counters.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (Logger.enabled) {
            Logger.log(TAG, "onActivityResult requestCode " + requestCode + " resultCode " + resultCode);
        }

        // A cancelled attachment pick returns quietly. Every other request code goes on to its
        // case whatever the result code.
        if (resultCode != Activity.RESULT_OK && requestCode == 5) {
            if (Logger.enabled) {
                Logger.log(TAG, "No attachment return.");
            }
            return;
        }

        switch (requestCode) {
            case 5:
                // Because of the early return above, the else branch is reached only when the
                // result is OK but data is null.
                if (resultCode == Activity.RESULT_OK && data != null) {
                    // If the extra is missing, type defaults to 0. attachmentTypeName then gives
                    // an empty string, and createAttachmentSpan returns null for 0, so
                    // addAttachment ends with the error snackbar.
                    final int type = data.getIntExtra("ExtraType", 0);
                    sendTrackEvent("ui_action", "add_attachment", attachmentTypeName(type));
                    Uri attachmentUri = data.getData();
                    String name = FileUtils.getDisplayName(context, attachmentUri);
                    addAttachment(type, name, attachmentUri);
                } else {
                    showSnackbar(R.string.toast_attachment_error);
                }
                break;
            case 6:
                if (Logger.enabled) {
                    Logger.log(TAG, "Lists edited.");
                }
                break;
            case 7:
                // After the sender list was edited, the selection is re-read and the sender
                // layouts are redrawn. For status type 2 this also refreshes the sender counter.
                final Status status = getSelectedStatus();
                currentStatus = status;
                if (status != null) {
                    updateSenderVisibility(status.getType());
                }
                break;
            case 8:
                initListAdapter();
                break;
            case 9:
                // After a CSV import the statuses are reloaded. If there are still none, or the
                // activity is finishing, the screen closes.
                if (!initStatuses()) {
                    finish();
                }
                break;
            default:
                initListsCounters();
                break;
        }
    }

    /**
     * Track names for statistics
     */
    private String attachmentTypeName(int type) {
        // These codes match createAttachmentSpan: 1 uses the video icon, 2 an image thumbnail, 3
        // the audio icon. Any other code, including 4 for text pieces, gives an empty name.
        switch (type) {
            case 1:
                return "VIDEO";
            case 2:
                return "IMAGE";
            case 3:
                return "MEDIA";
        }
        return "";
    }

    /**
     * The positive button, labelled cancel, drops the edits and finishes. The negative button,
     * labelled save, runs saveData(true, true, true) and finishes as soon as the task starts.
     * onPostExecute then normally finds the activity finishing and skips its refresh and
     * navigation, while the database write in doInBackground still runs.
     */
    @Override
    public void onBackPressed() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.warning);
        builder.setMessage(R.string.leave_without_saving);

        builder.setPositiveButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                finish();
            }
        });

        builder.setNegativeButton(R.string.btn_save, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Show progress for saving!
                if (saveData(true, true, true)) {
                    finish();
                }
            }
        });
        builder.create().show();
    }

    /**
     * A showing progress dialog is dismissed before the window goes away. Adapters, lists and
     * currentActivity are cleared so that a save task finishing late finds currentActivity null.
     */
    @Override
    protected void onDestroy() {
        if (Logger.enabled) {
            Logger.log(TAG, "onDestroy");
        }

        if (progressDialog2 != null && progressDialog2.isShowing()) {
            progressDialog2.dismiss();
            progressDialog2 = null;
        }
        statusAdapter = null;
        listAdapter = null;
        lists = null;
        currentActivity = null;
        super.onDestroy();
    }

    /**
     * Switching statuses first saves the old form without refresh or close. At that point
     * currentStatus still refers to the old status, so its data is written. Only then do statusId
     * and the form move to the new selection.
     */
    @Override
    public void onItemSelected(final AdapterView<?> adapterView, final View view, final int i, final long l) {
        if (Logger.enabled) {
            Logger.log(TAG, "EditStatus.onItemSelected " + i + " " + l);
        }

        final Status status = statusAdapter.getItem(i);
        // Re-selecting the same id is ignored. getSelectedStatus calls setSelection on the
        // spinner, which can fire this callback with the current status, and this check stops that
        // from causing another save.
        if (statusId != status.getId()) {
            // Save previous data
            saveData(false, false, false);
            statusId = status.getId();
            // Use new data
            initSelectedData();
            initListsCounters();
            selectListItem();
        }
    }

    @Override
    public void onNothingSelected(final AdapterView<?> adapterView) {
    }

    @Override
    protected void onPause() {
        // Marks the screen as paused, which lets onResume run its subscription re-checks when the
        // user comes back.
        isActive = false;
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(
            final int requestCode,
            final String[] permissions,
            final int[] grantResults) {
        if (Logger.enabled) {
            Logger.log(TAG, "onRequestPermissionsResult requestCode=" + requestCode);
        }
        // Code 17 is the storage request made before attaching a file: if all are granted the
        // chooser opens, otherwise a snackbar explains. Code 15 is the contacts request made by
        // the tag button. A denial for code 15 shows nothing.
        switch (requestCode) {
            case 17:
                if (isAllPermissionsGranted(grantResults)) {
                    openAttachmentChooser();
                } else {
                    Snackbar.make(findViewById(android.R.id.content), R.string.no_send_test_permissions, Snackbar.LENGTH_LONG).show();
                }
                break;
            case 15:
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        showChooseTagsDialog();
                    }
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Restores the same bundle that initContent already applied when it was non-null. Reapplying
     * it sets the same text and spans again.
     */
    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        if (Logger.enabled) {
            Logger.log(TAG, "onRestoreInstanceState");
        }
        super.onRestoreInstanceState(savedInstanceState);
        restoreState(savedInstanceState);
    }

    /**
     * Runs its checks only when returning from a pause with the subscription feature on and a
     * status loaded. Each group or call flag that lacks its required subscription data is cleared
     * on currentStatus in memory only; nothing is written to the database here.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (Logger.enabled) {
            Logger.log(TAG, "onResume");
        }
        if (!isActive && UiConst.hasSubscription(context) && currentStatus != null) {
           if (currentStatus.isRespondOnCall()) {
               if (listAdapter.isEmpty()) {
                   currentStatus.setRespondOnCall(false);
               }
           }

            if (UiConst.hasSubscription(context)) {
                // Reloaded because the subscription screen opened from showPrivacyPolicyWarning
                // may have changed the entries.
                lists = database.getSubscriptionData().getSubscriptions(-1);
            }

            if (currentStatus.isRespondOnWhatsappGroup()) {
                String policyMessage = SubscriptionData.findMessageByType(lists, 4);
                if (TextUtils.isEmpty(policyMessage)) {
                    currentStatus.setRespondOnWhatsappGroup(false);
                }
            }

            // The flag survives only when type 7 has both a message and keywords. Otherwise the
            // flag is cleared and the privacy checkbox is unchecked to match.
            if (currentStatus.isRespondOnWhatsappBusinessGroup()) {
                String text = SubscriptionData.findMessageByType(lists, 7);
                String keywords = SubscriptionData.findKeywordsByType(lists, 7);
                if (TextUtils.isEmpty(text) || TextUtils.isEmpty(keywords)) {
                    currentStatus.setRespondOnWhatsappBusinessGroup(false);
                    privacyPolicyCheckBox.setChecked(false);
                }
            }
        }


    }

    /**
     * Saves the three text fields and the checkbox state. The message is saved as plain text,
     * which keeps the placeholder characters at the span positions, so restoreAttachments can
     * later put each span back by its saved offsets.
     */
    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        if (Logger.enabled) {
            Logger.log(TAG, "onSaveInstanceState");
        }
        super.onSaveInstanceState(outState);

        final String name = statusNameEdit.getText().toString();
        final String message = messageEdit.getText().toString();
        final String keywords = keywordsEdit.getText().toString();
        final boolean keywordCanBePart = canBePartCheckBox.isChecked();

        // Wraps the editable text so that its AttachmentImageSpans and their offsets can be listed
        // for the bundle.
        final SafeSpannableBuilder builder = new SafeSpannableBuilder(messageEdit.getEditableText());

        outState.putString("saved_name", name);
        outState.putString("saved_message", message);
        outState.putString("saved_keyword", keywords);
        outState.putBoolean("saved_keyword_can_be_part", keywordCanBePart);
        saveAttachmentsToBundle(outState, builder);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void showNoPermissionsDialog() {
        Snackbar.make(findViewById(android.R.id.content), R.string.send_test_denied, Snackbar.LENGTH_LONG).show();
    }

    /**
     * Called after the test permissions are granted. It sends a test for the status currently
     * selected.
     */
    @Override
    protected void onPermissionsGranted() {
        StatusHandlerUtils.sendTestIntent(false, context, statusId, paramString);
    }

    /**
     * Has side effects. It may set statusId and it moves the spinner selection. For example, with
     * statusId -1 and one status of id 12, statusId becomes 12, position 0 is selected and that
     * status is returned. With two or more statuses and statusId -1, or an id not in the adapter,
     * it returns null.
     */
    private Status getSelectedStatus() {
        if (statusId < 0 && statusAdapter.getCount() == 1) {
            statusId = statusAdapter.getItem(0).getId();
        }

        if (statusId >= 0) {
            final int position = findStatusPosition(statusId);
            if (position >= 0) {
                statusSpinner.setSelection(position);
                return statusAdapter.getItem(position);
            }
        }

        return null;
    }

    /**
     * Returns 2 when the message holds any attachment span, otherwise 1. SaveStatusTask stores
     * this as the message type, and initSelectedData later reads type 1 back as plain text and any
     * other type as attachment rows.
     */
    private int getAttachmentType(final AttachmentImageSpan[] attachmentSpans) {
        return attachmentSpans != null && attachmentSpans.length > 0 ?
                2 : 1;
    }

    /**
     * Uses request code 9, so onActivityResult reloads the statuses when the import returns.
     */
    protected void openImportCsvProfiles() {
        final Intent intent = new Intent(context, ImportCSVProfiles.class);
        startActivityForResult(intent, 9);
    }

    /**
     * Maps screen types 1 to 4 to the set-time activity class supplied by the application. Any
     * other type opens nothing. On success this activity finishes after starting the next one; if
     * the activity is not found, the error is only logged and this screen stays open.
     */
    protected void openSetTimeScreen() {
        Class setTimeClass = null;
        final int screenType = getScreenType();
        switch (screenType) {
            case 1:
                setTimeClass = CallsAutoresponderApplication.getSmsSetTimeClass(context);
                break;
            case 2:
                setTimeClass = CallsAutoresponderApplication.getMmsSetTimeClass(context);
                break;
            case 3:
                setTimeClass = CallsAutoresponderApplication.getMediaSetTimeClass(context);
                break;
            case 4:
                setTimeClass = CallsAutoresponderApplication.getOtherSetTimeClass(context);
                break;
        }

        if (setTimeClass != null) {
            try {
                final Intent intent = new Intent(context, setTimeClass);
                intent.putExtra("status_id", statusId);
                currentActivity.startActivity(intent);
                finish();
            } catch (ActivityNotFoundException ae) {
                Logger.log(TAG, "openSetTimeScreen ActivityNotFoundException " + ae.getMessage());
            }
        }
    }

    /**
     * Missing keys give null text and false for the checkbox. restoreAttachments then lays the
     * saved spans over the restored message text.
     */
    protected void restoreState(final Bundle savedInstanceState) {
        if (Logger.enabled) {
            Logger.log(TAG, "restoreState");
        }

        String name = savedInstanceState.getString("saved_name");
        String message = savedInstanceState.getString("saved_message");
        String keywords = savedInstanceState.getString("saved_keyword");
        boolean keywordCanBePart = savedInstanceState.getBoolean("saved_keyword_can_be_part");

        statusNameEdit.setText(name);
        messageEdit.setText(message);
        keywordsEdit.setText(keywords);
        canBePartCheckBox.setChecked(keywordCanBePart);

        restoreAttachments(savedInstanceState, message);
    }

    /**
     * Linear search of the spinner's adapter by status id. Returns -1 when the id is not listed.
     */
    private int findStatusPosition(final int id) {
        for (int i = 0; i < statusAdapter.getCount(); ++i) {
            if (statusAdapter.getItem(i).getId() == id) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Same search over listAdapter, which exists only when the subscription feature is on.
     */
    private int findListPosition(final int id) {
        for (int i = 0; i < listAdapter.getCount(); ++i) {
            if (listAdapter.getItem(i).getId() == id) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Counters run after initStatuses because selecting a status there can change statusId.
     */
    private void initData() {
        if (Logger.enabled) {
            Logger.log(TAG, "initData ");
        }

        initStatuses();

        initListsCounters();
    }

    /**
     * listType 2 is the personalized list and 3 the sender list. The count comes from the contact
     * list data for the current statusId.
     */
    private void updateListCounter(int listType, TextView countText) {
        if (Logger.enabled) {
            Logger.log(TAG, "initListCounters " + listType);
        }

        countText.setText(String.valueOf(database.getContactListData().getCount(statusId, listType)));
    }

    /**
     * The return value means a save task was started, not that it finished. It is false when no
     * status is loaded or validation fails. Callers pass these flags: save button (true, true,
     * false), set-time button (false, false, true), spinner change (false, false, false), back
     * dialog (true, true, true). refresh shows progress and reloads statuses afterwards;
     * closeAfterFinish returns the result and finishes; openSetTime opens the set-time screen.
     */
    private boolean saveData(boolean refresh, boolean closeAfterFinish, boolean openSetTime) {
        Logger.log(TAG, "saveData refresh=" + refresh + " closeAfterFinish=" + closeAfterFinish);
        if (currentStatus != null) {
            final int id = currentStatus.getId();
            final int msgId = currentStatus.getMsgId();
            final String name = statusNameEdit.getText().toString();
            final String message = messageEdit.getText().toString();

            // This builder goes into the task, which lists the attachment spans from it on the
            // worker thread.
            final SafeSpannableBuilder builder = new SafeSpannableBuilder(messageEdit.getEditableText());

            final String keywords = keywordsEdit.getText().toString();
            final boolean keywordCanBePart = canBePartCheckBox.isChecked();
            // The subscription id is taken unchanged from the loaded status and written back with
            // the rest.
            final int subscriptionId = currentStatus.getSubscriptionId();

            final boolean privCB = privacyPolicyCheckBox.isChecked();
            final boolean optOutCB = optOutCheckBox.isChecked();

            boolean sms = smsToggle.isChecked();
            boolean whatsapp = whatsappToggle.isChecked();
            boolean whatsappBusiness = whatsappBusinessToggle.isChecked();
            boolean facebook = facebookToggle.isChecked();
            boolean googleVoice = googleVoiceToggle.isChecked();
            boolean hangouts = hangoutsToggle.isChecked();
            boolean instagram = instagramToggle.isChecked();
            boolean telegram = telegramToggle.isChecked();
            boolean linkedin = linkedinToggle.isChecked();
            boolean viber = viberToggle.isChecked();
            boolean skype = skypeToggle.isChecked();

            // At least one channel toggle must be on; validateInput rejects the save otherwise.
            boolean allOrthers = sms || whatsapp || whatsappBusiness || facebook || googleVoice || hangouts || instagram
                    || telegram || linkedin || viber || skype;

            if (!validateInput(name, message, keywords, allOrthers)) {
                return false;
            }

            // The three false arguments (storeContacts, storeContactsWithEmail,
            // sendToAllMyContacts) are accepted by the constructor but not stored.
            new SaveStatusTask(context, refresh, id, msgId, name, message, builder, keywords, keywordCanBePart,
                    subscriptionId, false/*storeContacts*/, false/*storeContactsWithEmail*/,
                    privCB, optOutCB, false/*sendToAllMyContacts*/, closeAfterFinish, openSetTime,
                    sms, whatsapp, whatsappBusiness, facebook, googleVoice, hangouts, instagram, telegram, linkedin, viber, skype).execute();
            return true;
        }

        return false;
    }

    /**
     * Checks run in a fixed order: channel, name, message, and finally keywords (only with the
     * keywords feature on screen type 3). The first failure shows its dialog and stops. Ids 92, 4,
     * 64 and 72 tell the dialog listener which warning was shown. Subclasses may override this to
     * add rules.
     */
    protected boolean validateInput(String name, String message, String keywords, boolean allOrthers) {
        if (!allOrthers) {
            showAlertDialog(92, R.string.edit_status_no_response_type, R.string.btn_ok);
            return false;
        }

        if (TextUtils.isEmpty(name)) {
            showAlertDialog(4, R.string.edit_status_no_empty_name, R.string.btn_ok);
            return false;
        }

        if (TextUtils.isEmpty(message)) {
            final AlertDialogFragment newFragment = AlertDialogFragment.factory.newInstance(64,
                    R.string.warning, R.string.set_status_empty_message, R.string.btn_close);
            newFragment.setListener(this);
            newFragment.show(getSupportFragmentManager(), "alertdialog");

            return false;
        }

        if (UiConst.hasKeywords(context) && getScreenType() == 3) {
            if (TextUtils.isEmpty(keywords)) {
                final AlertDialogFragment newFragment = AlertDialogFragment.factory.newInstance(72,
                        R.string.warning, R.string.keywords_empty_message, R.string.btn_close);
                newFragment.setListener(this);
                newFragment.show(getSupportFragmentManager(), "alertdialog");

                return false;
            }
        }

        return true;
    }

    /**
     * Splits the spannable message into ordered pieces. Each text run before a span is written to
     * a file and registered as a type 4 attachment. Each span is registered with its index as the
     * type, plus its label and URI. Trailing text is saved last, and any stored file not in the
     * active list is deleted. With no spans it writes nothing and returns the edit field's text.
     * It is synchronized on the activity, so two save tasks cannot interleave these writes.
     */
    private synchronized String getMessageStringAndSaveAttachments(
            final int messageId,
            final SpannableStringBuilder spannableText,
            final AttachmentImageSpan[] spans) {
        if (Logger.enabled) {
            Logger.log(TAG, "getMessageStringAndSaveAttachments spannableText=" + spannableText.toString() + " spans count=" + spans.length);
        }

        final StringBuilder stringBuilder = new StringBuilder();

        if (spans.length == 0) {
            return messageEdit.getText().toString();
        }

        if (Logger.enabled) {
            Logger.log(TAG, "Save attachments for message " + messageId);
        }
        // Collects the names of files that belong to the message after this save;
        // deleteOldAttachments keeps only these.
        final ArrayList<String> active = new ArrayList<String>();
        int attachmentUriPos = 0;
        int currentTextStartPosition = 0;

        // Relies on the spans coming in text order, because currentTextStartPosition only moves
        // forward. For example, with text "Hi ", then a span, then "\nBye": "Hi " is saved as
        // piece 0, the span is registered, and "\nBye" is saved as piece 1.
        for (AttachmentImageSpan currentSpan : spans) {
            if (Logger.enabled) {
                Logger.log(TAG, "next span " + currentSpan);
            }
            if (currentSpan == null) {
                continue;
            }
            int spanStart = spannableText.getSpanStart(currentSpan);
            int spanEnd = spannableText.getSpanEnd(currentSpan);

            // Add text before next image
            if (spanStart > currentTextStartPosition) {
                String currentText = spannableText.subSequence(
                        currentTextStartPosition, spanStart).toString();
                if (Logger.enabled) {
                    Logger.log(TAG, "span " + attachmentUriPos + " text : " + currentText);
                }
                // Save text
                final String textAttachmentName = FileUtils.createAttachmentFileName(messageId, attachmentUriPos++);
                final String textAttachmentFile = FileUtils.writeTextToFile(
                        FileUtils.getAppStorageDir("attachments", -1),
                        textAttachmentName, currentText);

                database.getAttachmentData().addAttachment(
                        messageId,
                        4,
                        textAttachmentName,
                        textAttachmentFile);
                active.add(textAttachmentName);
            }

            // The span's index (1, 2 or 3) is stored as the attachment type. initSpannableMessage
            // reads it back to choose between the video icon, a thumbnail and the audio icon.
            final String uri = currentSpan.getUri().toString();
            database.getAttachmentData().addAttachment(
                    messageId,
                    currentSpan.getIndex(),
                    currentSpan.getLabel(),
                    uri);
            active.add(FileUtils.getFileName(currentSpan.getUri()));
            currentTextStartPosition = spanEnd;
        }

        // The trailing piece reuses the current attachmentUriPos without incrementing it, because
        // no piece follows.
        if (currentTextStartPosition < spannableText.length()) {
            // Add last text after last span
            String currentText = spannableText.subSequence(
                    currentTextStartPosition,
                    spannableText.length()).toString();
            // Save text
            final String textAttachmentName = FileUtils.createAttachmentFileName(messageId, attachmentUriPos);
            final String textAttachmentFile = FileUtils.writeTextToFile(
                    FileUtils.getAppStorageDir("attachments", -1),
                    textAttachmentName, currentText);

            database.getAttachmentData().addAttachment(
                    messageId,
                    4,
                    textAttachmentName,
                    textAttachmentFile);

            active.add(textAttachmentName);
        }

        FileUtils.deleteOldAttachments(messageId, active);

        if (Logger.enabled) {
            Logger.log(TAG, "getMessageStringAndSaveAttachments return message: " + stringBuilder.toString());
        }
        return stringBuilder.toString();
    }

    /**
     * Holds a snapshot of the form that was taken on the UI thread. doInBackground writes the
     * message, the attachments and the status row. onPostExecute then refreshes the spinner,
     * dismisses progress and navigates. As an inner class it uses the activity's database,
     * currentStatus and helper methods directly.
     */
    class SaveStatusTask extends AsyncTask<Void, Void, Boolean> {

        private boolean refresh;
        private int statusId;
        private int messageId;
        private String name;
        private String message;
        private WeakReference<SpannableStringBuilder> builderRef;
        private SpannableStringBuilder builder;
        private String keywords;
        private boolean keywordCanBePart;
        private int subscriptionId;
        private boolean privCB;
        private boolean optOutCB;
        private String waitText;
        private boolean closeAfterFinish;
        private boolean openSetTime;

        private boolean sms;
        private boolean whatsapp;
        private boolean whatsappBusiness;
        private boolean facebook;
        private boolean googleVoice;
        private boolean hangouts;
        private boolean instagram;
        private boolean telegram;
        private boolean linkedin;
        private boolean viber;
        private boolean skype;

        public SaveStatusTask(Context context, boolean refresh, int statusId, int messageId, String name, String message, SpannableStringBuilder builder,
                String keywords, boolean keywordCanBePart, int subscriptionId, boolean storeContacts, boolean storeContactsWithEmail,
                boolean privCB, boolean optOutCB, boolean sendToAllMyContacts, boolean closeAfterFinish, boolean openSetTime,
                boolean sms, boolean whatsapp, boolean whatsappBusiness, boolean facebook, boolean googleVoice, boolean hangouts, boolean instagram, boolean telegram,
                boolean linkedin, boolean viber, boolean skype) {

            if (Logger.enabled) {
                Logger.log(TAG, "SaveAsyncTask id=" + statusId + " keywords=" + keywords);
            }

            this.refresh = refresh;
            this.statusId = statusId;
            this.messageId = messageId;
            this.name = name;
            this.message = message;
            this.builderRef = new WeakReference<SpannableStringBuilder>(builder);
            this.builder = builder;
            this.keywords = keywords;
            this.keywordCanBePart = keywordCanBePart;
            this.subscriptionId = subscriptionId;
            this.privCB = privCB;
            this.optOutCB = optOutCB;

            // Each task creates a new dialog and assigns it to the shared field, so an older
            // task's dialog is no longer referenced there.
            progressDialog2 = new ProgressDialog(context);
            waitText = context.getResources().getString(R.string.wait);

            this.closeAfterFinish = closeAfterFinish;
            this.openSetTime = openSetTime;

            this.sms = sms;
            this.whatsapp = whatsapp;
            this.whatsappBusiness = whatsappBusiness;
            this.facebook = facebook;
            this.googleVoice = googleVoice;
            this.hangouts = hangouts;
            this.instagram = instagram;
            this.telegram = telegram;
            this.linkedin = linkedin;
            this.viber = viber;
            this.skype = skype;
        }

        /**
         * Runs on a worker thread. The task also keeps a strong reference to the spannable builder,
         * so it stays reachable until the save runs; a missing builder returns FALSE. An empty message deletes the
         * stored message and saves the status with message id -1.
         */
        @Override
        protected Boolean doInBackground(Void... params) {
            Logger.log(TAG, "SaveAsyncTask.doInBackground message=" + message + " keywords=" + keywords + " keywordCanBePart=" + keywordCanBePart);
            if (!TextUtils.isEmpty(message)) {
                // Existing attachment rows are removed first. getMessageStringAndSaveAttachments
                // then registers the current pieces, so the rows match the spans at save time.
                database.getAttachmentData().deleteAttachments(messageId);
                final String text = message;
                if (builderRef == null) {
                    return Boolean.FALSE;
                }
                final SpannableStringBuilder builder = builderRef.get();
                if (builder == null) {
                    return Boolean.FALSE;
                }
                if (Logger.enabled) {
                    Logger.log(TAG, "spannableText=" + builder.toString() + " length " + builder.length());
                }
                final AttachmentImageSpan[] spans = builder.getSpans(0, builder.length(), AttachmentImageSpan.class);

                final int messageType = getAttachmentType(spans);

                // A message id of 0 or less means the status has no message yet. A new row is
                // inserted and its id, cast to int, is used below and stored in the status.
                if (messageId <= 0) {
                    messageId = (int) database.getMessageData().addMessage(messageType, text, statusId);
                } else if (messageId > 0) {
                    database.getMessageData().updateMessage(messageId, messageType, text);
                }

                message = getMessageStringAndSaveAttachments(messageId, builder, spans);

                String typeString = messageType == 1 ? "sms" : "mms";
                Logger.log(TAG, "SaveAsyncTask.doInBackground typeString=" + typeString);
                sendTrackEvent("ui_action", "save_status", typeString);
            } else {
                // An empty message removes the stored message, and the status is saved with
                // message id -1.
                database.getMessageData().deleteMessage(messageId);
                messageId = -1;
            }

            database.getStatusData().updateStatus(statusId, name, messageId, keywords, keywordCanBePart, sms, whatsapp, whatsappBusiness,
                    facebook, googleVoice, hangouts, instagram, telegram, linkedin, viber, skype);
            // The subscription id and the two checkbox values are written by a direct update on
            // the "statuses" table for the matching id, beside the fields that updateStatus
            // writes.
            ContentValues values = new ContentValues();
            values.put("subscription_id", subscriptionId);
            values.put("add_privacy_policy", privCB);
            values.put("add_opt_out", optOutCB);
            database.getWritableDatabase().update("statuses", values, "id=?", new String[]{String.valueOf(statusId)});

            // Applies the saved status to the current profile. This runs on the worker thread,
            // after the row is written.
            StatusHandlerUtils.updateStatusForCurrentProfile(false, context, statusId);

            return Boolean.TRUE;
        }

        /**
         * Skipped entirely when the task was cancelled or the activity is finishing.
         */
        @Override
        protected void onPostExecute(final Boolean result) {
            if (!isCancelled() && !EditStatus.this.isFinishing()) {
                // The spinner is reloaded on refresh or when the saved name differs from the
                // status current when the task ends. After a spinner change, currentStatus already
                // points to the newly chosen status, so the names usually differ and a reload
                // follows, reselecting by statusId.
                if (refresh || currentStatus == null || !name.equals(currentStatus.getName())) {
                    initStatuses();
                }

                if (progressDialog2 != null && progressDialog2.isShowing()) {
                    if (currentActivity != null && !currentActivity.isFinishing()) {
                        progressDialog2.dismiss();
                    }
                }

                if (openSetTime) {
                    openSetTimeScreen();
                }

                // Returns the status id to the caller as RESULT_OK and finishes.
                if (closeAfterFinish && currentActivity != null) {
                    setStatusResultAndClose();
                }
            }
        }

        /**
         * Progress is shown only when refresh is set, and it cannot be cancelled, so the user
         * waits until onPostExecute dismisses it.
         */
        @Override
        protected void onPreExecute() {
            if (refresh) {
                progressDialog2.setMessage(waitText);
                progressDialog2.setCancelable(false);
                progressDialog2.show();
            }
        }
    }

    /**
     * Disabling also clears the name, message and keyword fields, so no text from a previously
     * shown status remains. Enabling leaves the text as it is.
     */
    private void setEditEnabled(final boolean enable) {
        if (Logger.enabled) {
            Logger.log(TAG, "-- setEditEnabled enable=" + enable);
        }

        if (!enable) {
            statusNameEdit.setText("");
            messageEdit.setText("");
            keywordsEdit.setText("");
        }

        statusNameEdit.setEnabled(enable);
        messageEdit.setEnabled(enable);
        saveButton.setEnabled(enable);
    }

    private void selectListItem() {
        if (UiConst.hasSubscription(context) && currentStatus != null) {
            int subscriptionId = currentStatus.getSubscriptionId();
            if (subscriptionId > 0) {
                findListPosition(currentStatus.getSubscriptionId());
            }
        }
    }

    /**
     * Fills every form control from the status that getSelectedStatus returns. With no status,
     * only the sender layouts and two toggles are reset.
     */
    private void initSelectedData() {
        if (Logger.enabled) {
            Logger.log(TAG, "--initSelectedData");
        }
        currentStatus = getSelectedStatus();
        if (Logger.enabled) {
            Logger.log(TAG, "--initSelectedData _currentStatus : " + (currentStatus != null ? currentStatus.describe() : "null"));
        }
        // The listener is attached here, after the spinner has its adapter; every initStatuses
        // call passes through this method.
        statusSpinner.setOnItemSelectedListener(this);
        if (currentStatus != null) {
            statusNameEdit.setText(currentStatus.getName());
            updateSenderVisibility(currentStatus.getType());

            smsToggle.setChecked(currentStatus.isRespondOnSms());
            whatsappToggle.setChecked(currentStatus.isRespondOnWhatsapp());
            whatsappBusinessToggle.setChecked(currentStatus.isRespondOnWhatsappBusiness());
            facebookToggle.setChecked(currentStatus.isRespondOnFacebook());
            googleVoiceToggle.setChecked(currentStatus.isRespondOnGoogleVoice());
            hangoutsToggle.setChecked(currentStatus.isRespondOnHangouts());
            instagramToggle.setChecked(currentStatus.isRespondOnInstagram());
            telegramToggle.setChecked(currentStatus.isRespondOnTelegram());
            linkedinToggle.setChecked(currentStatus.isRespondOnLinkedIn());
            viberToggle.setChecked(currentStatus.isRespondOnViber());
            skypeToggle.setChecked(currentStatus.isRespondOnSkype());

            // Retrieve message.
            final Message msg = database.getMessageData().getMessage(currentStatus.getMsgId());
            if (msg != null) {
                if (msg.getType() == 1) {
                    messageEdit.setText(msg.getText());
                } else {
                    initSpannableMessage(currentStatus.getMsgId());
                }
            } else {
                if (Logger.enabled) {
                    Logger.log(TAG, "--initSelectedData clear _assign_msg text");
                }
                messageEdit.setText("");
            }

            // Keyword fields are filled only on screen types 1 and 3, and shown only for statuses
            // of type 3. Other status types clear them and hide the layout.
            if (getScreenType() == 1 || getScreenType() == 3) {
                if (currentStatus.getType() == 3) {
                    keywordsEdit.setText(currentStatus.getKeywords());
                    canBePartCheckBox.setChecked(currentStatus.isKeywordCanBePart());
                    keywordsLayout.setVisibility(View.VISIBLE);
                } else {
                    keywordsEdit.setText("");
                    canBePartCheckBox.setChecked(false);
                    keywordsLayout.setVisibility(View.GONE);
                }
            }

            initPrivacyOptions();

        } else {
            // With no status, the screen type stands in for the status type when choosing which
            // sender layouts to show.
            updateSenderVisibility(getScreenType());

            whatsappToggle.setChecked(false);
            whatsappBusinessToggle.setChecked(false);
        }
    }

    /**
     * Rebuilds the message from its attachment rows in stored order. Type 4 rows are read from
     * their files and appended as text; other rows become a span over one inserted space. For
     * example, rows [text "Hi ", image, text "Bye"] give "Hi ", then a spanned space, then "Bye".
     * Rows whose span cannot be built are skipped.
     */
    private void initSpannableMessage(final int messageId) {
        if (Logger.enabled) {
            Logger.log(TAG, "initSpannableMessage msgId=" + messageId);
        }

        final ArrayList<Attachment> attachments = database.getAttachmentData().getAttachments(messageId);
        final SafeSpannableBuilder builder = new SafeSpannableBuilder();

        if (attachments != null) {
            for (Attachment attachment : attachments) {
                // If is text, use content instead of URI!
                if (attachment.getType() == 4) {
                    final String text = FileUtils.fileToString((attachment.getPath()));
                    if (Logger.enabled) {
                        Logger.log(TAG, "append text =" + text);
                    }
                    if (!TextUtils.isEmpty(text)) {
                        builder.append(text);
                    }
                } else {
                    if (Logger.enabled) {
                        Logger.log(TAG, "append image attachment: " + attachment.toString());
                    }
                    AttachmentImageSpan span = createAttachmentSpan(
                            attachment.getType(),
                            attachment.getName(),
                            Uri.parse(attachment.getPath()),
                            -1);
                    if (span != null) {
                        final int newStartPosition = builder.length();
                        builder.insert(newStartPosition, " ");
                        builder.setSpan(span, newStartPosition, newStartPosition + 1,
                                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }
            }
        }

        messageEdit.setText(builder);

        if (Logger.enabled) {
            Logger.log(TAG, "initSpannableMessage assign spannable message text=" + messageEdit.getText());
        }
    }

    /**
     * Returns false when the activity is finishing or this screen type has no statuses. With none,
     * editing is disabled and the spinner gets an empty adapter. After the adapter is replaced,
     * initSelectedData reselects by statusId and fills the form.
     */
    private boolean initStatuses() {
        if (Logger.enabled) {
            Logger.log(TAG, "initStatuses _status_id " + this.statusId + " type=" + getScreenType());
        }
        if (this.isFinishing()) {
            return false;
        }
        final ArrayList<Status> statuses = database.getStatusData().getStatuses(getScreenType());
        if (statuses == null || statuses.isEmpty()) {
            setEditEnabled(false);
        } else {
            setEditEnabled(true);
        }

        statusAdapter = new ArrayAdapter<Status>(this, android.R.layout.simple_spinner_item, statuses);
        statusAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        statusSpinner.setAdapter(statusAdapter);
        initSelectedData();

        return !statuses.isEmpty();
    }

    /**
     * Only with the subscription feature on. Both checkboxes take their state from the status's
     * group flags before this call attaches the listener. Checking the privacy box while type 7
     * lacks a message or keywords shows showPrivacyPolicyWarning.
     */
    private void initPrivacyOptions() {
        if (UiConst.hasSubscription(context)) {
            privacyPolicyCheckBox.setChecked(currentStatus.isRespondOnWhatsappBusinessGroup());

            optOutCheckBox.setChecked(currentStatus.isRespondOnFacebookGroup());

            canEditMessage();
            currentStatus.isRespondOnCall();

            privacyPolicyCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    if (b) {
                        final String purchaseMessage = SubscriptionData.findMessageByType(lists, 7);
                        String purchaseKeywords = SubscriptionData.findKeywordsByType(lists, 7);
                        if (TextUtils.isEmpty(purchaseMessage) || TextUtils.isEmpty(purchaseKeywords)) {
                            showPrivacyPolicyWarning();
                        }
                    }
                }
            });

            canEditMessage();
        }
    }

    /**
     * Adds the sizes of the existing spans, using each span's index as its type, to the size of
     * the new attachment. For example, two images capped at 120832 each (241664) plus a new video
     * of 400000 bytes gives 641664, which is over 604160, so the attachment is refused.
     */
    private   boolean isAttachmentSizeExceeded(
            final AttachmentImageSpan[] attachmentSpans,
            final int type,
            final Uri uri) {
        int totalSize = 0;

        for (AttachmentImageSpan span : attachmentSpans) {
            totalSize += getAttachmentSize(span.getIndex(), span.getUri());
        }

        totalSize += getAttachmentSize(type, uri);
        final boolean exceeded = totalSize > 604160;
        if (Logger.enabled) {
            Logger.log(TAG, "isAttachmentsSizeExceeded " + exceeded + " totalSize:" + totalSize + " max size:604160");
        }
        return exceeded;
    }

    /**
     * Checks the size limit first, then the count limit, both against the spans currently in
     * messageEdit.
     */
    private boolean isAttachmentLimitReached(final int type, final Uri uri) {
        SafeSpannableBuilder builder = new SafeSpannableBuilder(messageEdit.getEditableText());
        AttachmentImageSpan[] attachmentSpans =
                builder.getSpans(0, builder.length(), AttachmentImageSpan.class);
        return isAttachmentSizeExceeded(attachmentSpans, type, uri) ||
                isAttachmentCountExceeded(attachmentSpans);
    }

    private boolean isAttachmentCountExceeded(
            final AttachmentImageSpan[] attachmentSpans) {
        final int count = attachmentSpans != null ? attachmentSpans.length : 0;

        // With five spans already present the limit is reached, so a sixth attachment is refused.
        // A null array counts as 0.
        final boolean exceeded = count >= 5;
        if (Logger.enabled) {
            Logger.log(TAG, "attachment count : " + count + " is exceeded " + exceeded);
        }
        return exceeded;
    }

    /**
     * Types 1 and 3 use the content size and type 4 the file size at the path. Image sizes (type
     * 2) are capped at 120832 before being summed. Unknown types count as 0.
     */
    private long getAttachmentSize(final int type, final Uri uri) {
        long size = 0;
        switch (type) {
            case 1:
                size = FileUtils.getContentSize(this, uri);
                break;
            case 3:
                size = FileUtils.getContentSize(this, uri);
                break;
            case 2:
                size =  FileUtils.getOriginalImageSize(this, uri);
                // Image size is capped and returned without logging
                if (size > 120832L) {
                    return 120832L;
                }
                break;
            case 4:
                size = FileUtils.getFileSizeFromPath(uri);
                // falls through: the unknown-type message is logged here as well
            default:
                if (Logger.enabled) {
                    Logger.log(TAG, "Cannot get size from unknown type");
                }
                break;
        }

        if (Logger.enabled) {
            Logger.log(TAG, "AttachmentSize " + uri.getPath() + " is " + size);
        }

        return size;
    }

    // Use resource for these spans.
    private AttachmentImageSpan createResourceAttachmentSpan(int index, int actionRes, Uri uri) {
        AttachmentImageSpan span = new AttachmentImageSpan(this, actionRes);
        span.setIndex(index);
        span.setUri(uri);

        return span;
    }

    // In createAttachmentImageSpan, try to retrieve bitmap or replace with default image!
    private AttachmentImageSpan createImageAttachmentSpan(String name, Uri uri, int rotation) {
        if (Logger.enabled) {
            Logger.log(TAG, "createAttachmentImageSpan imageUri: " + uri.toString());
        }
        Bitmap image  = FileUtils.createThumbnail(this, uri, rotation);
        if (image == null) {
            if (Logger.enabled) {
                Logger.log(TAG, "create default attachment image span bitmap");
            }
            // Use the default attachment image
            image = BitmapFactory.decodeResource(getResources(), DrawableIds.attachments_image);
        }

        final AttachmentImageSpan span = new AttachmentImageSpan(this, image);
        span.setIndex(2);
        span.setLabel(name);
        span.setUri(uri);

        return span;
    }

    /**
     * A null URI, or any type other than 1, 2 or 3, gives null. Type 4 text pieces never become
     * spans.
     */
    private AttachmentImageSpan createAttachmentSpan(int type, String name, Uri uri, int rotation) {
        if (uri == null) {
            return null;
        }
        // Create span based on type!
        switch (type) {
            case 2:
                return createImageAttachmentSpan(name, uri, rotation);
            case 1:
                return createResourceAttachmentSpan(1, DrawableIds.attachments_video, uri);
            case 3:
                return createResourceAttachmentSpan(3, DrawableIds.attachments_audio, uri);
        }

        return null;
    }

    /**
     * Status type 1 shows the responder list, except on screen type 3. Type 2 shows the sender
     * list and refreshes its counter (list type 3). Every other type hides both. The attachment
     * button follows the MMS feature on each call.
     */
    private void updateSenderVisibility(int statusType) {
        if (statusType == 1) {
            if (getScreenType() == 3) {
                responderListLayout.setVisibility(View.GONE);
            } else {
                responderListLayout.setVisibility(View.VISIBLE);
            }
            senderListLayout.setVisibility(View.GONE);
        } else if (statusType == 2) {
            senderListLayout.setVisibility(View.VISIBLE);
            responderListLayout.setVisibility(View.GONE);
            updateListCounter(3, senderCountText);
        } else {
            senderListLayout.setVisibility(View.GONE);
            responderListLayout.setVisibility(View.GONE);
        }

        if (UiConst.hasMms(context)) {
            attachmentButton.setVisibility(View.VISIBLE);
        } else {
            attachmentButton.setVisibility(View.GONE);
        }
    }

    /**
     * Only with the subscription feature on. Otherwise listAdapter keeps its earlier value, which
     * is null before the first build.
     */
    private void initListAdapter() {
        if (UiConst.hasSubscription(context)) {
            final ArrayList<Status2> statuses = database.getStatus2Data().getAll();
            listAdapter = new ArrayAdapter<Status2>(context, android.R.layout.simple_spinner_item, statuses);
            listAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        }
    }

    /**
     * Each tooltip is anchored to its icon inside the rlc root view. The two keyword tooltips get
     * listeners only when the keywords feature is on.
     */
    private void setupTooltipListeners() {
        // Personalized tooltip
        personalizedTooltip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                final View rootView = findViewById(ViewIds.rlc);
                showTooltipAt(
                        personalizedTooltip,
                        R.string.personalized_desc,
                        rootView);
            }
        });

        // Block tooltip.
        blockTooltip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                final View rootView = findViewById(ViewIds.rlc);
                showTooltipAt(
                        blockTooltip,
                        R.string.blocklist_desc,
                        rootView);
            }
        });



        // Keyword tooltip.
        if (UiConst.hasKeywords(context)) {
            keywordTooltip.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    final View rootView = findViewById(ViewIds.rlc);
                    showTooltipAt(
                            keywordTooltip,
                            R.string.keyword_desc,
                            rootView);
                }
            });
            keywordSentenceTooltip.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    final View rootView = findViewById(ViewIds.rlc);
                    showTooltipAt(
                            keywordSentenceTooltip,
                            R.string.keyword_can_be_part_desc,
                            rootView);
                }
            });
        }
    }

    private void setupClickListeners() {
        // Click handlers
        if (importButton != null) {
            importButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    openImportCsvProfiles();
                }
            });
        }

        // Opens the sender list (list type 3) with request code 7. On return, onActivityResult
        // refreshes the sender layouts.
        senderEditButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                if (Logger.enabled) {
                    Logger.log(TAG, "_sender_edit.onClick --> open EditContactList listType=3");
                }
                final Intent intent = new Intent(context, EditContactList.class);
                intent.putExtra("status_id", statusId);
                intent.putExtra("list_type", 3);
                startActivityForResult(intent, 7);
            }
        });

        senderTooltip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                showTooltip(senderTooltip, R.string.sender_list_tooltip);
            }
        });

        // If contacts permission is already held, the tag dialog opens at once. Otherwise the
        // answer arrives under code 15 in onRequestPermissionsResult.
        tagButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                if (requestPermissionsIfNeeded(
                        15,
                        new String[]{Manifest.permission.READ_CONTACTS},
                        true)) {
                    showChooseTagsDialog();
                }
            }
        });

        addStatusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                showAddStatusDialog();
            }
        });

        // A status used by an active profile is not deleted; only a notice is shown. Without a
        // valid selection nothing happens.
        deleteStatusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                if (Logger.enabled) {
                    Logger.log(TAG, "_delete_button.onClick");
                }

                final Status status = getSelectedStatus();
                if (status == null || status.getId() == -1) {
                    return;
                }
                if (database.getProfileData().isStatusActive(context, status.getId())) {
                    // If current status is active, show warning!
                    showActiveStatusDeleteDialog();
                } else {
                    showDeleteStatusDialog();
                }
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                saveData(true, true, false);
            }
        });

        if (attachmentButton != null) {
            if (UiConst.hasMms(context)) {
                attachmentButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View view) {
                        checkStoragePermissionAndAttach();
                    }
                });
            }
        }

        personalizedLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                openPersonalizedList();
            }
        });

        blockLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                openBlockList();
            }
        });

        // Saves without refresh or close. The set-time screen opens from onPostExecute, after the
        // write has finished.
        setTimeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View arg0) {
                saveData(false, false, true);
            }
        });
    }

    /**
     * The blocks run in order and later ones override earlier ones. Screen type 1 always ends with
     * keywords hidden. Screen type 3 shows keywords and hides the sender subscription view even
     * without a subscription. Screen type 2 shows that view only with a subscription.
     */
    private void applyVisibility() {
        Logger.log(TAG, "setVisibility");

        if (getScreenType() == 2 || getScreenType() == 4) {
            keywordsLayout.setVisibility(View.GONE);
        } else if (getScreenType() == 1) {
            if (!UiConst.hasKeywords(context) || getScreenType() != 3) {
                keywordsLayout.setVisibility(View.GONE);
            }
        }

        if(!UiConst.hasSubscription(context) && getScreenType() != 3) {
            keywordsLayout.setVisibility(View.GONE);
            senderSubscriptionView.setVisibility(View.GONE);
        } else if (getScreenType() == 2) {
            keywordsLayout.setVisibility(View.GONE);
            senderSubscriptionView.setVisibility(View.VISIBLE);
        } else if (getScreenType() == 1) {
            keywordsLayout.setVisibility(View.GONE);
            senderSubscriptionView.setVisibility(View.GONE);
        } else if (getScreenType() == 3) {
            keywordsLayout.setVisibility(View.VISIBLE);
            senderSubscriptionView.setVisibility(View.GONE);
        }

        if (UiConst.hasTags(context)) {
            tagButton.setVisibility(View.VISIBLE);
        } else {
            tagButton.setVisibility(View.GONE);
        }

        if (UiConst.hasMms(context)) {
            attachmentButton.setVisibility(View.VISIBLE);
        } else {
            if (attachmentButton != null) {
                attachmentButton.setVisibility(View.GONE);
            }
        }

        // Without permission to add or delete statuses, the whole add/delete strip is hidden when
        // the layout has it.
        if (!UiConst.canAddDeleteStatuses(context)) {
            View add_delete_view = findViewById(ViewIds.add_delete_view);
            if (add_delete_view != null) {
                add_delete_view.setVisibility(View.GONE);
            }
        }

        socialLayout.setVisibility(View.VISIBLE);

        smsToggle.setVisibility(UiConst.isSmsResponder(context) ? View.VISIBLE : View.GONE);
        whatsappToggle.setVisibility(UiConst.isWhatsappResponderOn(context) ? View.VISIBLE : View.GONE);
        whatsappBusinessToggle.setVisibility(UiConst.isWhatsappBusinessResponder(context) ? View.VISIBLE : View.GONE);
        facebookToggle.setVisibility(UiConst.isFacebookResponder(context) ? View.VISIBLE : View.GONE);
        googleVoiceToggle.setVisibility(UiConst.isGoogleVoice(context) ? View.VISIBLE : View.GONE);
        hangoutsToggle.setVisibility(UiConst.isHangouts(context) ? View.VISIBLE : View.GONE);
        instagramToggle.setVisibility(UiConst.isInstagram(context) ? View.VISIBLE : View.GONE);
        telegramToggle.setVisibility(UiConst.isTelegram(context) ? View.VISIBLE : View.GONE);
        linkedinToggle.setVisibility(UiConst.isLinkedin(context) ? View.VISIBLE : View.GONE);
        viberToggle.setVisibility(UiConst.isViber(context) ? View.VISIBLE : View.GONE);
        skypeToggle.setVisibility(UiConst.isSkype(context) ? View.VISIBLE : View.GONE);

        // The second-line views share the visibility flag of googleVoiceToggle.
        boolean showSecondLine = UiConst.isGoogleVoice(context);
        secondLineLayout.setVisibility(showSecondLine ? View.VISIBLE : View.GONE);
        secondLineText.setVisibility(showSecondLine ? View.VISIBLE : View.GONE);

        // Listeners are attached only to toggles that are shown. Only the first toggle has a
        // message for switching off; the others pass 0, which shows nothing.
        if (UiConst.isSmsResponder(context)) {
            smsToggle.setOnClickListener(new ToggleClickListener(smsToggle, R.string.activate_sms_desc, R.string.deactivate_sms_desc));
        }
        if (UiConst.isWhatsappResponderOn(context)) {
            whatsappToggle.setOnClickListener(new ToggleClickListener(whatsappToggle, R.string.activate_whatsapp_desc, 0));
        }
        if (UiConst.isWhatsappBusinessResponder(context)) {
            whatsappBusinessToggle.setOnClickListener(new ToggleClickListener(whatsappBusinessToggle, R.string.activate_whatsapp_business_desc, 0));
        }
        if (UiConst.isFacebookResponder(context)) {
            facebookToggle.setOnClickListener(new ToggleClickListener(facebookToggle, R.string.activate_facebook_desc, 0));
        }
        if (UiConst.isGoogleVoice(context)) {
            googleVoiceToggle.setOnClickListener(new ToggleClickListener(googleVoiceToggle, R.string.activate_google_voice_desc, 0));
        }
        if (UiConst.isHangouts(context)) {
            hangoutsToggle.setOnClickListener(new ToggleClickListener(hangoutsToggle, R.string.activate_hangouts_desc, 0));
        }
        if (UiConst.isInstagram(context)) {
            instagramToggle.setOnClickListener(new ToggleClickListener(instagramToggle, R.string.activate_instagram_desc, 0));
        }
        if (UiConst.isTelegram(context)) {
            telegramToggle.setOnClickListener(new ToggleClickListener(telegramToggle, R.string.activate_telegram_desc, 0));
        }
        if (UiConst.isLinkedin(context)) {
            linkedinToggle.setOnClickListener(new ToggleClickListener(linkedinToggle, R.string.activate_linkedin_desc, 0));
        }
        if (UiConst.isViber(context)) {
            viberToggle.setOnClickListener(new ToggleClickListener(viberToggle, R.string.activate_viber_desc, 0));
        }
        if (UiConst.isSkype(context)) {
            skypeToggle.setOnClickListener(new ToggleClickListener(skypeToggle, R.string.activate_skype_desc, 0));
        }

        if (importButton != null) {
            importButton.setVisibility(UiConst.hasCsvProfileImport(context) ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Inserts the placeholder for the chosen tag index at the cursor, or at the end when there is
     * no selection (-1). The cursor then moves past it. For example, with "Hello " and the cursor
     * at 6, an 8-character placeholder leaves the cursor at 14.
     */
    private void insertTag(int sel) {
        final CharSequence sourceText =
                messageEdit != null ? messageEdit.getText() : null;
        final SpannableStringBuilder builder =
                new SafeSpannableBuilder(sourceText);
        int selectionEnd = Selection.getSelectionEnd(sourceText);
        if (selectionEnd < 0) {
            selectionEnd = sourceText.length();
        }

        String insertion = ContactPlaceholders.getPlaceholder(sel);

        builder.insert(selectionEnd, insertion);

        messageEdit.setText(builder);
        messageEdit.invalidate();
        // Place the cursor after the inserted tag
        Selection.setSelection(messageEdit.getEditableText(), selectionEnd + insertion.length());
    }

    /**
     * Request code 5, which onActivityResult handles by adding the picked attachment.
     */
    private void openAttachmentChooser() {
        startActivityForResult(new Intent(context, AttachmentsChooser.class), 5);
    }

    /**
     * Request code 3 has no case of its own, so on return both list counters are refreshed.
     */
    private void openPersonalizedList() {
        Intent intent = new Intent(context, PersonalizedContactList.class);
        intent.putExtra("status_id", statusId);
        intent.putExtra("list_type", 2);
        startActivityForResult(intent, 3);
    }

    /**
     * Request code 4 also reaches the default branch, which refreshes both counters.
     */
    private void openBlockList() {
        Intent intent = new Intent(context, BlockList.class);
        intent.putExtra("status_id", statusId);
        startActivityForResult(intent, 4);
    }

    private void showSnackbar(int message) {
        Snackbar.make(findViewById(android.R.id.content), message, Snackbar.LENGTH_LONG).show();
    }

    /**
     * Offers to open the system wireless settings. Nothing is retried after the user returns.
     */
    private void showNoDataDialog() {
        final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder
                .setMessage(R.string.no_data_enabled)
                .setPositiveButton(R.string.btn_set_data, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialogInterface, final int i) {
                        startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
                    }
                })
                .setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dailogInterface, final int i) {
                        dailogInterface.dismiss();
                    }
                })
                .create()
                .show();
    }

    /**
     * Mobile data must be on before attaching. After that, storage permission is requested with
     * code 17 if missing, and the chooser opens directly if already granted.
     */
    private void checkStoragePermissionAndAttach() {
        if (!ProfileTimeUtils.isMobileDataEnabled2(context)) {
            showNoDataDialog();
        } else {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(
                        activity,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        17);
            } else {
                openAttachmentChooser();
            }
        }
    }

    // Confirmation dialog for deleting the selected status
    private void showDeleteStatusDialog() {
        // This local shadows the field and is used only for the name in the prompt. The deletion
        // itself uses the statusId field.
        final Status currentStatus = getSelectedStatus();
        if (currentStatus == null) {
            return;
        }

        final String deleteMessage = getString(R.string.delete_status_message).replace("%s", currentStatus.getName());

        final AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle(R.string.delete_title);
        alertDialog.setMessage(deleteMessage);
        alertDialog.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Remove from database
                database.getStatusData().deleteStatus(statusId);
                database.getProfileData().deleteByStatusId(statusId);
                // Refresh data
                EditStatus.this.statusId = -1;
                initData();
                SetProfile.refreshActiveInstance();
            }
        });
        alertDialog.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // do nothing
            }
        });
        // Showing Alert Message
        alertDialog.create().show();
    }

    /**
     * Informational only: OK just closes the dialog and nothing is deleted.
     */
    private void showActiveStatusDeleteDialog() {
        final AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setMessage(R.string.delete_active_status);
        alertDialog.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });

        alertDialog.create().show();
    }

    /**
     * The index of the tapped item goes straight to insertTag, so the order of getTags must match
     * the indices that getPlaceholder accepts.
     */
    private void showChooseTagsDialog() {
        if (Logger.enabled) {
            Logger.log(TAG, "showChooseTagsDialog");
        }

        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.choose_tag_title);
        builder.setItems(ContactPlaceholders.getTags(context), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                insertTag(which);
            }
        });
        builder.setNegativeButton(R.string.btn_close, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * An empty name shows a warning whose OK reopens this dialog. A duplicate name shows alert 5
     * and does not reopen it. A new name is inserted with the screen type, its id becomes
     * statusId, and initData selects it. The import button appears only when CSV import is
     * enabled.
     */
    private void showAddStatusDialog() {
        View addView = this.getLayoutInflater().inflate(R.layout.add_status, null);
        final EditText nameEdit = (EditText) addView.findViewById(ViewIds.new_status_name);
        nameEdit.setHint(R.string.status_name);
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.add_status_title);
        builder.setView(addView);
        builder.setPositiveButton(R.string.btn_save, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int witch) {
                final String nameInput = nameEdit.getText().toString();
                final int type = getScreenType();
                if (Logger.enabled) {
                    Logger.log(TAG, "Enter new status: " + nameInput);
                }

                if (TextUtils.isEmpty(nameInput)) {
                    final AlertDialog.Builder builder2 = new AlertDialog.Builder(activity);
                    builder2.setTitle(R.string.warning);
                    builder2.setMessage(R.string.edit_status_no_empty_name);
                    builder2.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int witch) {
                            showAddStatusDialog();
                        }
                    });
                    builder2.create().show();
                } else {
                    final boolean duplicate = database.getStatusData().isNameExists(nameInput);
                    if (duplicate) {
                        showAlertDialog(5, R.string.edit_status_duplicate_name, R.string.btn_cancel);
                    } else {
                        statusId = (int) database.getStatusData().addStatus(nameInput, type);
                        initData();
                        // Cleared so that a later cancel of this dialog no longer finishes the
                        // screen.
                        openAddDialog = false;
                    }
                }
            }
        });
        builder.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int witch) {
                closeIfEmpty();
            }
        });

        if (UiConst.hasCsvProfileImport(context)) {
            builder.setNeutralButton(R.string.btn_import, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    openImportCsvProfiles();
                }
            });
        }

        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (Logger.enabled) {
                    Logger.log(TAG, "onCancel dialog");
                }
                closeIfEmpty();
            }
        });
        builder.create().show();
    }

    /**
     * Finishes when the screen was opened just to add a status, or when nothing is selected and no
     * statuses exist. For example, opened with open_add true and cancelled, it closes even if
     * statuses exist.
     */
    private void closeIfEmpty() {
        if (Logger.enabled) {
            Logger.log(TAG, "closeEmptyEditStatusScreen openAddDialog=" + openAddDialog + " _status_id=" + statusId);
        }
        if (openAddDialog || (statusId < 0 && statusAdapter.isEmpty())) {
            finish();
        }
    }

    /**
     * The caller gets RESULT_OK with the status id when a status is loaded, otherwise
     * RESULT_CANCELED.
     */
    private void setStatusResultAndClose() {
        if (Logger.enabled) {
            Logger.log(TAG, "setStatusResultAndClose");
        }
        final Intent returnIntent = new Intent();
        if (currentStatus != null) {
            returnIntent.putExtra("status_id", currentStatus.getId());
            setResult(Activity.RESULT_OK, returnIntent);
        } else {
            setResult(Activity.RESULT_CANCELED, returnIntent);
        }

        finish();
    }


    /**
     * Rejects input with no URI, name or loaded status. It then checks the size and count limits
     * (alert 8). The file is copied with its rotation and resized under the status's message id,
     * and a span is built from the local URI. A null URI or unknown type makes the span null,
     * which shows the error snackbar.
     */
    private void addAttachment(int type, String name, Uri attachmentUri) {
        if (attachmentUri == null || currentStatus == null || name == null) {
            // Show error!
            showSnackbar(R.string.toast_attachment_error);
            return;
        }

        if (Logger.enabled) {
            Logger.log(TAG, "addAttachment type " + type + " uri " + attachmentUri.toString());
        }

        if (isAttachmentLimitReached(type, attachmentUri)) {
            // Alert user about limit.
            showAlertDialog(8,
                    R.string.toast_attachment_max_count_reached, R.string.btn_cancel);
            return;
        }

        final int messageId = currentStatus.getMsgId();

        final int rotation = FileUtils.getImageOrientation(this, attachmentUri);
        final Uri localUri = FileUtils.copyAndResize(this, messageId, type, attachmentUri, rotation);
        final AttachmentImageSpan span = createAttachmentSpan(type, name, localUri, rotation);

        if (span == null) {
            showSnackbar(R.string.toast_attachment_error);
        } else {
            addAttachmentToUi(span);
        }
    }

    /**
     * With no spans yet, the attachment goes at position 0; otherwise it goes at the cursor, or at
     * the end when there is none. A newline is inserted first unless the preceding character is
     * one. The placeholder character and a newline follow, the span covers the placeholder, and
     * the cursor lands just after it. For example, "Hi" with a span and the cursor at 2 gives
     * newline at 2, placeholder at 3, span 3..4, cursor 4.
     */
    private void addAttachmentToUi(AttachmentImageSpan span) {
        if (Logger.enabled) {
            Logger.log(TAG, "--addAttachmentToUi");
        }
        CharSequence sourceText = messageEdit != null ? messageEdit.getText() : null;
        SafeSpannableBuilder builder = new SafeSpannableBuilder(sourceText);

        // Check spans.
        AttachmentImageSpan[] spans =
                builder.getSpans(0, builder.length(), AttachmentImageSpan.class);
        // Insert at the start if there are no spans yet, otherwise at the cursor.
        int pos = 0;
        if (spans != null && spans.length != 0) {
            pos = Selection.getSelectionEnd(sourceText);
        }
        if (pos < 0) {
            pos = sourceText.length();
        }

        if (pos > 0 && builder.charAt(pos - 1) != UiConst.NEWLINE_CHAR) {
            // Insert separator before the attachment if needed!
            builder.insert(pos, UiConst.NEWLINE);
            ++pos;
        }

        // Add placeholder and separator as well!
        builder.insert(pos, UiConst.REPLACEMENT_CHAR);
        ++pos;
        builder.insert(pos, UiConst.NEWLINE);

        // Set span at new pos!
        builder.setSpan(span, pos - 1, pos, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        if (Logger.enabled) {
            Logger.log(TAG, "--addAttachmentToUi _assign_msg setText " + builder);
        }
        messageEdit.setText(builder);
        messageEdit.invalidate();

        Selection.setSelection(messageEdit.getEditableText(), pos);
    }


    /**
     * The offsets are only valid on the exact message text saved with them, so restoreState passes
     * that same text. A count of 0 or a missing count leaves the plain text already set.
     */
    private void restoreAttachments(
            final Bundle savedInstanceState,
            String message) {
        int attCount = savedInstanceState.getInt("saved_att_length");
        if (Logger.enabled) {
            Logger.log(TAG, "restoreAttachments attCount=" + attCount);
        }

        if (attCount <= 0) {
            return;
        }

        final SpannableStringBuilder builder = new SafeSpannableBuilder(message);
        for (int i = 0; i < attCount; ++i) {
            int start = savedInstanceState.getInt("saved_att_span_start" + i);
            int end = savedInstanceState.getInt("saved_att_span_end" + i);

            final AttachmentImageSpan span =
                    savedInstanceState.getParcelable("saved_attachment" + i);
            builder.setSpan(span, start, end,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        messageEdit.setText(builder);
        messageEdit.invalidate();
    }

    /**
     * Stores each span and its start and end under keys numbered from 0, plus the count under
     * saved_att_length. A null spannable writes nothing, and restoreAttachments then reads the
     * count as 0.
     */
    private void saveAttachmentsToBundle(
            final Bundle outState,
            final SpannableStringBuilder spannableText) {
        if (spannableText != null) {
            if (Logger.enabled) {
                Logger.log(TAG, "save spannableText=" + spannableText.toString() + " length " + spannableText.length());
            }
            final AttachmentImageSpan[] spans = spannableText.getSpans(0, spannableText.length(), AttachmentImageSpan.class);
            if (spans == null || spans.length == 0) {
                // Clear
                if (Logger.enabled) {
                    Logger.log(TAG, "Span list is empty");
                }
                outState.putInt("saved_att_length", 0);
                return;
            }

            outState.putInt("saved_att_length", spans.length);
            int index = 0;
            for (AttachmentImageSpan span : spans) {
                if (Logger.enabled) {
                    Logger.log(TAG, "next span " + span);
                }
                if (span == null) {
                    continue;
                }
                int spanStart = spannableText.getSpanStart(span);
                int spanEnd = spannableText.getSpanEnd(span);
                outState.putInt("saved_att_span_start" + index, spanStart);
                outState.putInt("saved_att_span_end" + index, spanEnd);
                outState.putParcelable("saved_attachment" + index, span);
                if (Logger.enabled) {
                    Logger.log(TAG, "saveAttachmentsToBundle spanStart=" + spanStart
                            + " spanEnd=" + spanEnd + " span=" + span);
                }

                ++index;
            }
        }
    }

    /**
     * OK sets the in-memory group flag and opens the subscription screen with open_type 7. If that
     * data is still missing when the user returns, onResume clears the flag again. Cancel unchecks
     * the privacy box.
     */
    private void showPrivacyPolicyWarning() {
        if (Logger.enabled) {
            Logger.log(TAG, "showWarningGeneralPpLinkDialog");
        }

        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.warning);
        builder.setMessage(R.string.missing_pp_msg_or_link_dlg_text);

        builder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                currentStatus.setRespondOnWhatsappBusinessGroup(true);
                Intent intent = new Intent(context, Subscription.class);
                intent.putExtra("open_type", 7);
                startActivity(intent);
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                privacyPolicyCheckBox.setChecked(false);
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * Shows a snackbar that depends on the toggle's new state. By the time onClick runs the button
     * has already flipped, so isChecked reports the state just chosen. A resource of 0 suppresses
     * the message for that state.
     */
    private class ToggleClickListener implements View.OnClickListener {

        private ToggleButton toggle;
        private int checkedMessageRes;
        private int uncheckedMessageRes;

        ToggleClickListener(ToggleButton toggle, int checkedMessageRes, int uncheckedMessageRes) {
            this.toggle = toggle;
            this.checkedMessageRes = checkedMessageRes;
            this.uncheckedMessageRes = uncheckedMessageRes;
        }

        @Override
        public void onClick(View v) {
            Logger.log(TAG, "ToggleButtonOnClickListener.onClick");
            if (toggle.isChecked() && checkedMessageRes > 0) {
                Snackbar.make(findViewById(android.R.id.content), checkedMessageRes, Snackbar.LENGTH_LONG).show();
            } else if (!toggle.isChecked() && uncheckedMessageRes > 0){
                Snackbar.make(findViewById(android.R.id.content), uncheckedMessageRes, Snackbar.LENGTH_LONG).show();
            }
        }
    }

}
