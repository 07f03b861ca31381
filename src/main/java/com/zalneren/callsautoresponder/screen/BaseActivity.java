/*
 * Abstract base for the app's screens. In onCreate it sets up settings, the database and the
 * locale, then hands off to the subclass's initContent; only if that succeeds does it start
 * billing, analytics and the pending debug dialogs. It also wires the toolbar, the navigation
 * drawer built from the menu table, a multi-select delete mode, tooltips, dialogs and permission
 * and system-settings helpers. Results come back through onActivityResult,
 * onRequestPermissionsResult and doPositiveClick/doNegativeClick, matched by request code or
 * dialog id. A snackbar text saved under show_snackbar_string is shown on the next onResume. The
 * progress dialog is hidden in onStop and shown again in onStart. Subclasses change behaviour by
 * overriding empty hooks such as onPermissionsGranted, getSelectedIds and onDeleteModeChanged.
 */
package com.zalneren.callsautoresponder.screen;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.firebase.ui.auth.AuthUI;
import com.firebase.ui.auth.IdpResponse;
import com.google.android.gms.appinvite.AppInvite;
import com.google.android.gms.appinvite.AppInviteInvitation;
import com.google.android.gms.appinvite.AppInviteInvitationResult;
import com.google.android.gms.appinvite.AppInviteReferral;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.zalneren.callsautoresponder.CallsAutoresponderApplication;
import com.zalneren.callsautoresponder.billing.BillingManager;
import com.zalneren.callsautoresponder.billing.BillingUtils;
import com.zalneren.callsautoresponder.callreceiver.StatusHandlerUtils;
import com.zalneren.callsautoresponder.data.MenuData;
import com.zalneren.callsautoresponder.data.SettingsHandler;
import com.zalneren.callsautoresponder.data.UiConst;
import com.zalneren.callsautoresponder.db.AppDatabase;
import com.zalneren.callsautoresponder.db.MenuTable;
import com.zalneren.callsautoresponder.screen.dialog.AlertDialogFragment;
import com.zalneren.callsautoresponder.screen.dialog.ProgressDialogFragment;
import com.zalneren.callsautoresponder.screen.dialog.WhatsappExpirationDialog;
import com.zalneren.callsautoresponder.screen.status.StatusListener;
import com.zalneren.callsautoresponder.service.PurchaseHandlerIntentService;
import com.zalneren.callsautoresponder.service.ServerRequestService;
import com.zalneren.callsautoresponder.utils.FileUtils;
import com.zalneren.callsautoresponder.utils.KeywordUtils;
import com.zalneren.callsautoresponder.utils.LocaleHelper;
import com.zalneren.callsautoresponder.utils.SharedPreferenceData;
import app.logging.Logger;
import com.zalneren.callsautoresponder.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Every AlertDialogFragment shown from here gets this activity as its listener. Their answers
 * arrive through the StatusListener callbacks, which pass the dialog id on to doPositiveClick or
 * doNegativeClick.
 */
public abstract class BaseActivity extends AppCompatActivity implements GoogleApiClient.OnConnectionFailedListener,
        WhatsappExpirationDialog.ExpirationListener, StatusListener {
    protected static final String TAG = "BaseActivity";
    /**
     * Request code for the Play services error dialog. onActivityResult checks it before anything
     * else and returns, so it never reaches the switch below.
     */
    protected static final int PLAY_SERVICES_RESOLUTION_REQUEST = 1002;
    /**
     * Used by requestContactsPermissions. When every permission is granted,
     * onRequestPermissionsResult calls onPermissionsGranted after 200 ms; otherwise it shows the
     * no-permissions dialog.
     */
    protected static final int REQUEST_CODE_PERMISSIONS = 10;
    protected static final int REQUEST_CODE_WRITE_SETTINGS = 13;
    protected static final int REQUEST_CODE_ASK_PERMISSION = 22;
    /**
     * Passed by openBatterySettings. onActivityResult in this class has no branch for it.
     */
    protected static final int REQUEST_CODE_IGNORE_BUTTERY_OPTIMIZATION = 12;
    protected static final int REQUEST_CODE_NOTIFICATION_POLICY_ACCESS = 14;

    /**
     * Request code for the FirebaseUI sign-in intent, which offers four providers: email, phone,
     * Google and Facebook. onActivityResult handles it in the FACEBOOK_LOGIN_REQUEST case.
     */
    protected static final int FACEBOOK_LOGIN_REQUEST = 101;
    private static final int RC_INVITE = 100;
    /**
     * Used when opening KeywordDashboard for a result. The reply is matched by result code -11 in
     * onActivityResult, not by this request code.
     */
    private static final int RC_OPEN_KEYWORD_DASHBOARD = 102;

    /**
     * Each of the role-specific arrays up to permissionsContacts holds only READ_CONTACTS.
     * requestContactsPermissions chooses among them, so whichever it picks, the runtime request is
     * the same.
     */
    protected static String[] permissionsReadContacts = new String[]{"android.permission.READ_CONTACTS"};
    protected static String[] permissionsMessaging = new String[]{"android.permission.READ_CONTACTS"};
    protected static String[] permissionsSms = new String[]{"android.permission.READ_CONTACTS"};
    protected static String[] permissionsCalls = new String[]{"android.permission.READ_CONTACTS"};
    /**
     * Empty. The loop over it in requestContactsPermissions therefore adds no entries.
     */
    protected static String[] noPermissions = new String[]{};
    protected static String[] permissionsContacts = new String[]{"android.permission.READ_CONTACTS"};
    protected static String[] permissions = new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"};
    /**
     * Combines the contacts and storage permissions for screens that need both at once.
     */
    protected static String[] permissionsContactsStorage = new String[]{"android.permission.READ_CONTACTS",
            "android.permission.WRITE_EXTERNAL_STORAGE"};

    /**
     * activity and context are both set to this at the start of onCreate. activity is set to null
     * in onDestroy, and BillingListener checks that null to skip rebuilding the menu after the
     * screen is destroyed.
     */
    protected AppCompatActivity activity;
    protected Context context;
    protected SettingsHandler settings;
    protected ProgressDialogFragment progressDialog;
    protected ExpandableListView drawerList;
    protected DrawerLayout drawerLayout;
    /**
     * Menu table of the shared database. It is used to look up rows by feature and to hide rows.
     * database and dbHelper point to the same AppDatabase instance.
     */
    protected MenuTable purchaseDao;
    protected AppDatabase database;
    protected AppDatabase dbHelper;
    protected FirebaseAnalytics analytics;
    /**
     * Created in onCreate and set to null in onDestroy. Delayed posts in sendInvitations check for
     * null first; onResume uses it without a check.
     */
    protected Handler handler;
    /**
     * Ids picked while delete mode is on. initDeleteButtons creates the list, so it is null before
     * that call and again after onDestroy.
     */
    protected ArrayList<Long> selectedIds;

    protected InputMethodManager inputMethodManager;

    /**
     * Rebuilt by every initDynamicMenu call. onDestroy releases the current instance.
     */
    protected MenuExpandableAdapter drawerAdapter;
    protected String[] menuTitles;

    /**
     * helpLinks and helpTypes are loaded in initToolBar as arrays parallel to help_sub_menu.
     * showHelpDialog reads both at the index of the tapped item.
     */
    protected String[] helpLinks;
    protected String[] helpTypes;
    protected ActionBar actionBar;

    /**
     * Set to true only when onStop hid a live progress dialog; onStart then shows that same dialog
     * again. Each show and dismiss path resets it to false.
     */
    private boolean dialogDismissed = false;
    protected boolean created;

    /**
     * Holds at most one tooltip. showTooltipInParent dismisses the previous one before creating a
     * new one, and onPause dismisses whatever is showing.
     */
    protected PopupWindow popupWindow;
    protected Button selectAllButton;
    protected Button unselectAllButton;
    protected Button deleteButton;
    protected Button cancelButton;
    protected ImageView deleteModeButton;
    protected ImageView homeButton;
    /**
     * Read by updateCheckBox and onBackPressed. Only setDeleteMode changes it.
     */
    protected boolean deleteModeOn;
    protected View deleteButtonsView;
    protected ActionBarDrawerToggle drawerToggle;
    protected WhatsappExpirationDialog whatsappExpirationDialog;

    protected BillingListener billingListener;

    protected BillingManager billingManager;
    /**
     * Dialog helper used for the finish-purchase and already-owned dialogs.
     */
    protected BillingUtils purchaseUtil = new BillingUtils();

    /**
     * The sign-in result comes back in onActivityResult under FACEBOOK_LOGIN_REQUEST. There it
     * ends in either onFirebaseLoginSuccess or handleFirebaseLoginError.
     */
    private void runFirebaseUiAuth() {
        Logger.debug(TAG, "runFirebaseUIAuth");

        // Choose authentication providers
        List<AuthUI.IdpConfig> providers = Arrays.asList(
                new AuthUI.IdpConfig.EmailBuilder().build(),
                new AuthUI.IdpConfig.PhoneBuilder().build(),
                new AuthUI.IdpConfig.GoogleBuilder().build(),
                new AuthUI.IdpConfig.FacebookBuilder().build());

        Intent intent = AuthUI.getInstance()
                .createSignInIntentBuilder()
                .setAvailableProviders(providers)
                .build();
        startActivityForResult(intent, FACEBOOK_LOGIN_REQUEST);
    }

    /**
     * Keeps a failure count in settings under fierbase_login_error_count, and this method never
     * resets it. Once the incremented count reaches 3, the failure is treated as a login. Example:
     * stored 0 becomes 1 and stored 1 becomes 2, with no effect; stored 2 becomes 3, which calls
     * onFirebaseLoginSuccess. From then on every failure counts as a login.
     */
    private void handleFirebaseLoginError() {
        int errorCount = settings.getInt("fierbase_login_error_count", 0);
        errorCount++;
        if (errorCount >= 3) {
            onFirebaseLoginSuccess();
        }
        // The incremented count is saved after the success call, so the stored value stays one
        // ahead of the failures handled so far.
        settings.saveInt("fierbase_login_error_count", errorCount, true);

    }

    /**
     * Sign-out runs asynchronously. The user_login flag and the menu only change in the completion
     * callback, which also fires when the task failed.
     */
    private void runFirebaseUiAuthLogout() {
        Logger.debug(TAG, "runFirebaseUIAuthLogout");
        AuthUI.getInstance()
                .signOut(BaseActivity.this)
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        Logger.debug(TAG, "runFirebaseUIAuthLogout.onComplete");
                        onFbClientPhoneLogoutDone();
                    }
                });
    }

    /**
     * Acts as a toggle. The stored user_login flag decides whether a tap starts sign-in or signs
     * the user out.
     */
    public void onFbPhoneLogin() {
        boolean loggedIn = settings.getBoolean("user_login", false);
        Logger.debug(TAG, "onFBPhoneLogin loggedIn=" + loggedIn);
        if (!loggedIn) {
            runFirebaseUiAuth();
        } else {
            runFirebaseUiAuthLogout();
        }
    }

    protected void onFbClientPhoneLogoutDone() {
        Logger.debug(TAG, "onFbClientPhoneLogoutDone");
        settings.saveBoolean("user_login", false, true);
        // Rebuilds the drawer so rows that depend on login reflect the new state.
        initDynamicMenu();
    }

    /**
     * Called both for a real sign-in and by handleFirebaseLoginError once the failure count
     * reaches 3.
     */
    private void onFirebaseLoginSuccess() {
        settings.saveBoolean("user_login", true, true);
        initDynamicMenu();
        // If doPositiveClick set kw_dashboard_open before sign-in, the dashboard opens and
        // receives the success message resource to show. Otherwise the snackbar is shown here.
        if (!openKeywordDashboardPending(R.string.fb_phone_login_success)) {
            Snackbar.make(findViewById(android.R.id.content), R.string.fb_phone_login_success, Snackbar.LENGTH_LONG).show();
        }
    }

    /**
     * Looks up the message for the stored ver_code in two parallel resource arrays. Example: if
     * ver_code equals new_version[2], it returns new_version_message[2]. It returns null when no
     * entry matches, which includes the unset default of -1 unless the array contains -1.
     */
    private String getNewInVersionString() {
        int versionCode = settings.getInt("ver_code", -1);
        Logger.debug(TAG, "getNewInVersionString versionCode=" + versionCode);

        int[] versionCodes = getResources().getIntArray(R.array.new_version);
        String[] messages = getResources().getStringArray(R.array.new_version_message);
        // The message array must be at least as long as the code array, or a match at a later
        // index would read past its end.
        for (int i = 0; i < versionCodes.length; i++) {
            if (versionCodes[i] == versionCode) {
                Logger.debug(TAG, "getNewInVersionString versionCode message =" + messages[i]);
                return messages[i];
            }
        }
        return null;
    }


    /**
     * Logs the referrer parameters of the deep link.
     *
     * @param deepLink
     */
    private void handleDeepLink(String deepLink) {
        // If URL-decoding fails, the raw link is parsed as it is.
        String decodedDeepLink = deepLink;
        try {
            decodedDeepLink = URLDecoder.decode(deepLink, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Logger.warn(TAG, "DeepLink decode UnsupportedEncodingException:" + e.getMessage());
        }
        Uri uri = Uri.parse(decodedDeepLink);
        // getQueryParameter returns null for a missing parameter, so absent values are logged as
        // null.
        String utmSource = uri.getQueryParameter("utm_source");
        String utmMedium = uri.getQueryParameter("utm_medium");
        String utmTerm = uri.getQueryParameter("utm_term");
        Logger.debug(TAG, "getReffererInfo utm_source=" + utmSource + " utm_medium=" +
                utmMedium + " utm_term=" + utmTerm);


    }

    protected void checkInvites() {

        if (Logger.debugEnabled) {
            Logger.debug(TAG, "checkInvites");
        }

        // enableAutoManage ties the client's connect and disconnect to this activity's lifecycle.
        // Connection failures go to onConnectionFailed below, which only logs them.
        GoogleApiClient googleApiClient = new GoogleApiClient.Builder(this)
                .addApi(AppInvite.API)
                .enableAutoManage(this, this)
                .build();
        // Check for App Invite invitations.
        boolean autoLaunchDeepLink = false;
        AppInvite.AppInviteApi.getInvitation(googleApiClient, this, autoLaunchDeepLink)
                .setResultCallback(
                        new ResultCallback<AppInviteInvitationResult>() {
                            @Override
                            public void onResult(AppInviteInvitationResult result) {

                                if (Logger.debugEnabled) {
                                    Logger.debug(TAG, "getInvitation:onResult:" + result.getStatus());
                                }
                                if (result.getStatus().isSuccess()) {
                                    if (Logger.debugEnabled) {
                                        Logger.debug(TAG, "isSuccess");
                                    }
                                    Intent intent = result.getInvitationIntent();
                                    if (Logger.debugEnabled) {
                                        Logger.debug(TAG, "intent=" + intent);
                                    }

                                    // Extract deep link from Intent
                                    String deepLink = AppInviteReferral.getDeepLink(intent);
                                    if (Logger.debugEnabled) {
                                        Logger.debug(TAG, "deepLink=" + deepLink);
                                    }

                                    if (!TextUtils.isEmpty(deepLink)) {
                                        handleDeepLink(deepLink);
                                    }
                                    String invitationId = AppInviteReferral.getInvitationId(intent);
                                    if (Logger.debugEnabled) {
                                        Logger.debug(TAG, "invitationId=" + invitationId);
                                    }
                                    // Marks the forwarded intent so the screen it opens can
                                    // recognise a launch that came from an invitation.
                                    intent.putExtra("new_installation", true);
                                    if (Logger.debugEnabled) {
                                        Logger.debug(TAG, "getInvitation:onResult: deepLink=" + deepLink + " invitationId=" +
                                                invitationId);
                                    }
                                    // The intent is started only when an invitation id is present.
                                    // A deep link without an id is only logged through
                                    // handleDeepLink.
                                    if (!TextUtils.isEmpty(invitationId)) {
                                        startActivity(intent);
                                    }

                                }
                            }
                        });
    }

    /**
     * Returning false makes onCreate stop at once. Billing, analytics and the debug dialogs are
     * then skipped, and billingManager stays null.
     */
    protected abstract boolean initContent(Bundle savedInstanceState);

    /**
     * Confirmed through dialog id 101 in doPositiveClick. Expects initBillingManager to have run
     * already.
     */
    public void buySocialUnlock() {
        billingManager.initiatePurchaseFlow("smsautoreply.all.social", BillingClient.SkuType.INAPP);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before anything else, because the helpers called later in onCreate, and by
        // initContent, go through activity and context.
        activity = this;
        context = this;
        created = true;
        Logger.info(TAG, "onCreate " + getClass().getSimpleName());
        inputMethodManager = ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE));
        handler = new Handler();
        settings = SettingsHandler.getInstance(context);
        // Both fields take the same singleton; purchaseDao is just its menu table.
        purchaseDao = AppDatabase.getInstance(context).getMenuTable();
        database = AppDatabase.getInstance(context);
        dbHelper = database;

        String applicationLanguage = CallsAutoresponderApplication.getApplicationLanguage();
        Logger.debug(TAG, "onCreate applicationLanguage=" + applicationLanguage);
        // The locale is applied before initContent, so any change LocaleHelper makes is in place
        // before the subclass builds its views.
        if (!TextUtils.isEmpty(applicationLanguage)) {
            LocaleHelper.setLocale(this, applicationLanguage);
        }

        boolean initialized = initContent(savedInstanceState);

        if (!initialized) {
            return;
        }

        initBillingManager();
        initializeFirebaseAnalytics();

        Logger.debug(TAG, "onCreate SHOW_DEBUG_LOG_TIME_DLG=" + settings.getBoolean("show_long_debug_dialog", false));

        // If both flags are set, the over-time dialog wins. Each flag is cleared as soon as its
        // dialog is shown, so each dialog appears once. Both use id 34, and confirming id 34 in
        // doPositiveClick turns debug mode off.
        if (settings.getBoolean("show_debug_over_time_dialog", false)) {
            Logger.debug(TAG, "show debug over time dialog");
            AlertDialogFragment alertFragment = AlertDialogFragment.factory.createMessageDialog(34, R.string.warning,
                    R.string.debug_mode_overtime, R.string.btn_close);
            alertFragment.setListener(this);
            alertFragment.show(getSupportFragmentManager(), "alertdialog");
            settings.saveBoolean("show_debug_over_time_dialog", false, true);
        } else if (settings.getBoolean("show_long_debug_dialog", false)) {
            Logger.debug(TAG, "show debug dialog");
            AlertDialogFragment alertFragment = AlertDialogFragment.factory.createConfirmDialog(34, R.string.warning,
                    R.string.debug_mode_time_warning, R.string.btn_turn_off, R.string.btn_cancel);
            alertFragment.setListener(this);
            alertFragment.show(getSupportFragmentManager(), "alertdialog");
            settings.saveBoolean("show_long_debug_dialog", false, true);
        }
    }

    /**
     * Confirmed through dialog id 94 in doPositiveClick.
     */
    public void buyAllInOneUnlock() {
        billingManager.initiatePurchaseFlow("smsautoreply.all.inone", BillingClient.SkuType.INAPP);
    }

    /**
     * Returns true so that onOptionsItemSelected reports the home item as handled.
     */
    protected boolean exitToHome() {
        CallsAutoresponderApplication.goHome(context);
        finish();
        return true;
    }

    /**
     * Confirmed through dialog id 93 in doPositiveClick.
     */
    public void buyBasic2Unlock() {
        billingManager.initiatePurchaseFlow("autoreplyforwa.unlock.basic2", BillingClient.SkuType.INAPP);
    }

    protected void hideKeyboard(IBinder windowToken) {
        // inputMethodManager is null after onDestroy; the check makes a late call do nothing.
        if (inputMethodManager != null) {
            inputMethodManager.hideSoftInputFromWindow(windowToken, InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * If storage write access is missing, it requests it with REQUEST_CODE_ASK_PERMISSION and
     * returns. Once the user grants it, onRequestPermissionsResult calls this method again, and
     * the copy task starts then.
     */
    protected void copyDatabaseToSdCard() {
        if (ContextCompat.checkSelfPermission(context, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, REQUEST_CODE_ASK_PERMISSION);
            return;
        }

        new CopyDatabaseTask().execute();
    }

    /**
     * dismissAllowingStateLoss still works after the state has been saved. Clearing the reference
     * lets the show methods create a new dialog, since they all return early while one exists.
     */
    protected void dismissProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismissAllowingStateLoss();
            progressDialog = null;
            dialogDismissed = false;
        }
    }

    /**
     * A null menu row or a missing billing manager makes the call do nothing.
     */
    protected void launchPurchase(MenuData menuData) {
        Logger.debug(TAG, "Launching purchase. mBillingManager=" + billingManager + " this=" + this);
        if (billingManager != null && menuData != null) {
            billingManager.initiatePurchaseFlow(menuData.getSku(), BillingClient.SkuType.INAPP);
        }
    }

    /**
     * If billingManager is null, for example after onDestroy or before initBillingManager, it
     * fetches the singleton again. Callers treat a null result as an empty price.
     */
    public SkuDetails getSkuDetails(String sku) {
        if (billingManager == null) {
            billingManager = BillingManager.getInstance(CallsAutoresponderApplication.getAppContext());
        }
        return billingManager == null ? null : billingManager.getSkuDetails(sku);
    }

    @Override
    public void onUnlock(DialogFragment dialog) {
        Logger.debug(TAG, "WhatsappExpirationDialog.onDialogPositiveClick");
        // Confirming the expiration dialog starts the purchase flow for the menu row with feature
        // unlock.whatsapp.
        startWhatsappInappPurchased();
    }

    @Override
    public void onSkip(DialogFragment dialog) {
        Logger.debug(TAG, "WhatsappExpirationDialog.onDialogNegativeClick");
    }

    protected void startWhatsappInappPurchased() {
        Logger.debug(TAG, "startWhatsappInappPurshased");
        // If no row has that feature, the lookup gives null and launchPurchase ignores it.
        launchPurchase(purchaseDao.getMenuDataByFeature("unlock.whatsapp"));
    }

    protected void sendPurchaseReportToServer(Purchase purchase, String appFeature) {
        if (Logger.debugEnabled) {
            Logger.debug(TAG, "sendPurchaseReportToServer purchase=" + purchase.toString());
        }
        // If no affiliate invitation id is stored, the report uses "0".
        ServerRequestService.sendPurchaseReport(this, settings.getString("affiliate_invitation_id", "0"), purchase, appFeature);
    }

    protected boolean isSkipAllowed() {
        // Hook that always returns false in this class; subclasses may override it.
        return false;
    }

    protected void sendTrackEvent(String eventCategory, String eventName, String label) {
        // The fixed value 1 goes into the kwId parameter. sendTrackEventWithValue does not put
        // kwId into the logged bundle.
        sendTrackEventWithValue(eventCategory, eventName, label, 1);
    }

    /**
     * Returns true only when every listed permission is already granted; an empty array counts as
     * granted. Otherwise it returns false. The system dialog appears only when doRequest is true,
     * because the grant check itself always runs: addRequestPermissionIfNeeded is always passed
     * true.
     */
    protected boolean requestPermissionsIfNeeded(int requestCode, String[] permissions, boolean doRequest) {
        ArrayList<String> permissionsToRequest = new ArrayList<>();
        for (String permission : permissions) {
            addRequestPermissionIfNeeded(permissionsToRequest, true, permission);
        }
        if (!permissionsToRequest.isEmpty()) {
            if (doRequest) {
                // Only the missing permissions are requested. Example: with READ_CONTACTS granted
                // and WRITE_EXTERNAL_STORAGE missing, the dialog asks only for storage.
                String[] permissionsStr = permissionsToRequest.toArray(new String[permissionsToRequest.size()]);
                ActivityCompat.requestPermissions(activity, permissionsStr, requestCode);
            }
            return false;
        }
        return true;
    }

    /**
     * Returns the first purchase whose SKU list contains sku. It returns null for a null list or
     * when nothing matches.
     */
    protected Purchase findPurchase(List<Purchase> purchaseList, String sku) {
        if (purchaseList == null) {
            return null;
        }
        for (Purchase purchase : purchaseList) {
            if (purchase.getSkus().contains(sku)) {
                return purchase;
            }
        }
        return null;
    }

    protected void sendTrackEventWithValue(String eventCategory, String eventName, String label, int kwId) {
        // Analytics stays null when initialization threw or onCreate stopped early; events are
        // then dropped.
        if (analytics != null) {
            Logger.debug(TAG, "sendTrackEvent category=" + eventCategory + " action=" + eventName + " label=" + label);
            Bundle bundle = new Bundle();
            // Category, name and label are stored in the standard item id, item name and content
            // type fields of a select-content event.
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, eventName);
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, label);
            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, eventCategory);
            analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

        }
    }

    /**
     * Compares the two classes through their string forms. Equal strings mean the app's main
     * screen is the default one.
     */
    protected boolean isAppSelected() {
        if (CallsAutoresponderApplication.getMainActivityClass(context).toString().equals(
                CallsAutoresponderApplication.getDefaultActivityClass(context).toString())) {
            return true;
        }
        return false;
    }

    protected boolean shouldShowAddToWhiteList(boolean isGoodToBatteryOptimizationIgnoring) {
        boolean showAddAppToWhiteList = settings.getBoolean("show_add_app_to_white_list", true);
        Logger.debug(TAG, "activateProfile showAddAppToWhiteList=" + showAddAppToWhiteList);
        // The && chain short-circuits, and the order matters. isWhiteListAllowed is reached only
        // when the flag is set, the caller allows it and optimization is not ignored. On API 23+
        // that last call shows the confirm dialog and clears the flag, so checking this condition
        // can itself show UI.
        return showAddAppToWhiteList && isGoodToBatteryOptimizationIgnoring && !isBatteryOptimizationIgnored() && isWhiteListAllowed();
    }

    /**
     * Dialog id 85 is informational; doPositiveClick has no case for it.
     */
    protected void showIgnoreBatteryOptimizationDialog() {
        AlertDialogFragment alertFragment = AlertDialogFragment.factory.createMessageDialog(85,
                R.string.info_title, R.string.ignore_buttery_optimization_missing, R.string.btn_ok);
        alertFragment.setListener(this);
        alertFragment.show(getSupportFragmentManager(), "alertdialog");
    }

    /**
     * A failure while getting analytics is logged and leaves analytics null, which
     * sendTrackEventWithValue treats as "don't log".
     */
    private void initializeFirebaseAnalytics() {
        try {
            analytics = FirebaseAnalytics.getInstance(this);
        } catch (Exception e) {
            Logger.info(TAG, "initializeFirebaseAnalytics Exception: " + e.getMessage());
        }
    }

    /**
     * Factory hook. A subclass can return its own BillingListener subtype before
     * initBillingManager registers it.
     */
    protected BillingListener createBillingListener() {
        return new BillingListener();
    }

    protected void initBillingManager() {
        Logger.info(TAG, "Initialize BillingManager");
        billingListener = createBillingListener();
        // The manager is a singleton created from the application context. initialize attaches
        // this activity and its listener; onDestroy only destroys the manager when the screen is
        // the last activity.
        billingManager = BillingManager.getInstance(CallsAutoresponderApplication.getAppContext());
        billingManager.initialize(this, billingListener);
        Logger.info(TAG, "Initialize BillingManager mBillingManager=" + billingManager + " this=" + this);
    }

    /**
     * Opens the system settings page for one notification channel of this package. Returns false
     * when no activity can handle the intent. Request code 16 has no branch in this class's
     * onActivityResult.
     */
    protected boolean showChannelNotificationSettings(String channel) {

        try {
            Intent intent = new Intent("android.settings.CHANNEL_NOTIFICATION_SETTINGS");
            intent.putExtra("android.provider.extra.APP_PACKAGE", getPackageName());
            intent.putExtra("android.provider.extra.CHANNEL_ID", channel);
            startActivityForResult(intent, 16);
        } catch (ActivityNotFoundException ex) {
            Logger.info(TAG, "showChannelNotificationSettingsScreen ActivityNotFoundException=" + ex.getMessage());
            return false;
        }
        return true;
    }

    @Override
    public void onStatusChecked(int id, boolean isChecked) {
        doPositiveClick(id, isChecked);
    }

    public void doPositiveClick(int id, boolean isChecked) {
        Logger.debug(TAG, "doPositiveClick id=" + id);
        switch (id) {
            // Debug-mode dialog from onCreate: stops debug mode, sends the turn-off status and
            // confirms with a snackbar.
            case 34:
                CallsAutoresponderApplication.stopDebugMode(BaseActivity.this, settings);
                StatusHandlerUtils.sendTurnOffDebug(false, BaseActivity.this);
                Snackbar.make(findViewById(android.R.id.content), R.string.debug_turned_off, Snackbar.LENGTH_LONG).show();
                break;
            // Ids 93, 94 and 101 come from purchase confirm dialogs; each starts the matching
            // in-app purchase flow.
            case 93:
                buyBasic2Unlock();
                break;
            case 94:
                buyAllInOneUnlock();
                break;
            case 101:
                buySocialUnlock();
                break;
            // Opens the settings of the channel named low_level_channel.
            case 81:
                showChannelNotificationSettings("low_level_channel");
                break;
            // Login prompt from showKeywordDashboardOrLogin.
            case 78:
                sendTrackEvent("subscription_action", "fb_phone_login", "sucess");
                // Set before sign-in so that onFirebaseLoginSuccess, through
                // openKeywordDashboardPending, opens the dashboard once login succeeds.
                settings.saveBoolean("kw_dashboard_open", true, true);
                runFirebaseUiAuth();
                break;
            default:
                break;
        }
    }

    @Override
    public void onStatusUnchecked(int id, boolean isChecked) {


    }

    @Override
    public void onStatusRemoved(int id) {
        // Routes a dismissed or negative dialog to doNegativeClick.
        doNegativeClick(id);
    }

    public void doNegativeClick(int id) {
        Logger.debug(TAG, "doNegativeClick id=" + id);
        // Only the login prompt records a cancel event; every other id is just logged.
        if (id == 78) {
            sendTrackEvent("subscription_action", "fb_phone_login", "cancel");
        }
    }

    /**
     * Hook run 200 ms after all permissions from REQUEST_CODE_PERMISSIONS are granted.
     */
    protected void onPermissionsGranted() {

    }

    /**
     * Hook run when the Play services resolution returns RESULT_OK.
     */
    protected void onPlayServicesResolved() {

    }

    /**
     * The dialog's result returns under PLAY_SERVICES_RESOLUTION_REQUEST.
     * acquireGooglePlayServices calls this only for errors the library reports as user-resolvable.
     */
    protected void showPlayServicesErrorDialog(int errorCode) {
        Logger.info(TAG, "showGooglePlayServicesAvailabilityErrorDialog");
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        Dialog dialog = apiAvailability.getErrorDialog(activity, errorCode, PLAY_SERVICES_RESOLUTION_REQUEST);
        dialog.show();
    }

    protected void hideDeleteButtons() {
        //Check if there are delete buttons
        deleteButtonsView = findViewById(R.id.delete_buttons_view);
        if (deleteButtonsView != null) {
            deleteButtonsView.setVisibility(View.GONE);
        }
        if (deleteModeButton != null) {
            deleteModeButton.setVisibility(View.GONE);
        }
    }

    /**
     * Needs every delete view id in the layout and deleteModeButton already found by initToolBar;
     * a missing view throws a NullPointerException here. It starts with the action bar hidden and
     * the toggle icon visible.
     */
    protected void initDeleteButtons() {
        selectedIds = new ArrayList<Long>();
        deleteButtonsView = findViewById(R.id.delete_buttons_view);
        deleteButton = (Button) findViewById(R.id.delete_btn);
        cancelButton = (Button) findViewById(R.id.cancel_btn);
        selectAllButton = (Button) findViewById(R.id.select_all_btn);
        unselectAllButton = (Button) findViewById(R.id.unselect_all_btn);

        deleteButtonsView.setVisibility(View.GONE);
        deleteModeButton.setVisibility(View.VISIBLE);

        selectAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Logger.debugEnabled) {
                    Logger.debug(TAG, "selectAllBtn.onClick");
                }
                // In this class getSelectedIds returns null, so select-all does nothing unless a
                // subclass supplies the full id list. Ids already selected are not added twice.
                ArrayList<Long> allIds = getSelectedIds();
                if (allIds != null && allIds.size() != 0 && selectedIds != null) {
                    for (Long l : allIds) {
                        if (!selectedIds.contains(l)) {
                            selectedIds.add(l);
                        }
                    }
                    onDeleteModeChanged();
                }
            }
        });
        unselectAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Logger.debugEnabled) {
                    Logger.debug(TAG, "unselectAllBtn.onClick");
                }
                // Clears the selection but keeps delete mode on, so the user can pick again.
                selectedIds.clear();
                onDeleteModeChanged();
            }
        });

        deleteModeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Logger.debugEnabled) {
                    Logger.debug(TAG, "turnDeleteOnBtn.onClick");
                }
                // Turns the mode on first, then notifies the subclass so its list can show
                // checkboxes.
                setDeleteMode(true);
                onDeleteModeChanged();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Logger.debugEnabled) {
                    Logger.debug(TAG, "cancelBtn.onClick");
                }
                // Leaving the mode discards the selection, so the next session starts empty.
                selectedIds.clear();
                setDeleteMode(false);
                onDeleteModeChanged();

            }
        });
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Logger.debugEnabled) {
                    Logger.debug(TAG, "deleteBtn.onClick");
                }
                // With nothing selected, Delete just leaves the mode. Otherwise canDeleteSelected
                // decides; when it returns false, both the selection and the mode stay as they
                // are.
                if (selectedIds.isEmpty()) {
                    setDeleteMode(false);
                } else if (canDeleteSelected()) {
                    selectedIds.clear();
                    setDeleteMode(false);
                }
                // Called on every path, so the subclass refreshes even when nothing was deleted.
                onDeleteModeChanged();
            }
        });
    }

    /**
     * Does nothing until initToolBar has found the drawer list. Each call replaces the adapter
     * with a fresh one built from the currently visible menu rows.
     */
    protected void initDynamicMenu() {

        Logger.debug(TAG, "initDynamicMenu");

        if (drawerList == null) {
            return;
        }

        ArrayList<MenuData> menuItems = database.getMenuTable().getVisibleMenuItems();

        drawerAdapter = new MenuExpandableAdapter(this, menuItems.toArray(new MenuData[menuItems.size()]));
        drawerList.setAdapter(drawerAdapter);
        drawerList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

            @Override
            public boolean onGroupClick(ExpandableListView parent, View v,
                                        int groupPosition, long id) {

                MenuData item = (MenuData) drawerAdapter.getGroup(groupPosition);
                // Returning false lets ExpandableListView expand or collapse groups that have
                // sub-items. Leaf groups are handled as clicks and consumed.
                if (item.hasSubItems()) {
                    return false;
                } else {
                    onDrawerItemClick(item);
                    return true;
                }
            }
        });
        drawerList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
                                        int childPosition, long id) {

                MenuData item = (MenuData) drawerAdapter.getChild(groupPosition, childPosition);
                onDrawerItemClick(item);
                return true;
            }

        });

    }

    /**
     * Bound to the toolbar's home icon by initToolBar.
     */
    class HomeClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (Logger.debugEnabled) {
                Logger.debug(TAG, "Click on Home icon");
            }
            exitToHome();
        }
    }

    protected void showHelpDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.main_help);
        // add onClickListener for the submenu items
        builder.setItems(R.array.help_sub_menu, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (Logger.debugEnabled) {
                    Logger.debug(TAG, "SHOW_HELP_DLG onClick which=" + which);
                }
                // helpTypes and helpLinks must be parallel to help_sub_menu, or this index picks
                // the wrong entry or goes out of range.
                String type = helpTypes[which];
                // Entries of type screen hold a class name, which is opened by reflection; every
                // other type is treated as a URL.
                if ("screen".equals(type)) {
                    String className = helpLinks[which];
                    openActivityByName(className);
                    sendTrackEvent("help_action", "help_quick_start", "open");
                } else {
                    String link = helpLinks[which];
                    try {
                        // Show Link in browser
                        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                        startActivity(i);
                    } catch (ActivityNotFoundException e) {
                        if (Logger.debugEnabled) {
                            Logger.error(TAG, "btn_visit_web.onClick ActivityNotFoundException=" + e.getMessage(), e);
                        }
                    }
                    String label;
                    // The event label depends on position alone: index 1 is logged as help_faq and
                    // every other link as help_video.
                    if (which == 1) {
                        label = "help_faq";
                    } else {
                        label = "help_video";
                    }
                    sendTrackEvent("help_action", label, "open");
                }
                if (dialog != null) {
                    dialog.cancel();
                }
            }
        });
        builder.create().show();
    }

    /**
     * Holds a list row's checkbox and its divider. Either may be null if the row layout lacks the
     * id, and showCheckBox and hideCheckBox check for that.
     */
    static class CheckBoxHolder {
        public CheckBox checkBox;
        public View divider;

        protected void bindViews(View view) {
            checkBox = (CheckBox) view.findViewById(R.id.delete_id);
            divider = view.findViewById(R.id.checkbox_delim);
        }
    }

    /**
     * Always shows the home button.
     */
    private void initToolBarSimple(int titleResId, String strTitle, int backgroundRes, boolean deleteMode) {
        initToolBar(titleResId, strTitle, backgroundRes, deleteMode, true);
    }

    protected void initToolBarWithTitle(String strTitle, int backgroundRes, boolean deleteMode) {
        // -1 skips the resource title, so only the string is applied.
        initToolBarSimple(-1, strTitle, backgroundRes, deleteMode);
    }

    protected void initToolBarDefault(int titleResId, int backgroundRes, boolean deleteMode) {
        // A null string leaves the resource title in place.
        initToolBarSimple(titleResId, null, backgroundRes, deleteMode);
    }

    /**
     * Does nothing if the layout has no toolbar; the drawer, the delete buttons and the help
     * arrays then stay unset. The resource title is set when its id is positive, and a non-empty
     * string then overrides it.
     */
    protected void initToolBar(int titleResId, String strTitle, int backgroundRes, boolean deleteMode, boolean withHomeButton) {
        Logger.debug(TAG, "initToolBar");
        Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
        if (myToolbar != null) {
            setSupportActionBar(myToolbar);
            actionBar = getSupportActionBar();


            if (titleResId > 0) {
                actionBar.setTitle(titleResId);
            }

            if (!TextUtils.isEmpty(strTitle)) {
                actionBar.setTitle(strTitle);
            }
            // Both drawer views are optional. Without a drawer layout there is no toggle, and
            // initDynamicMenu returns early when the list is missing.
            drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
            drawerList = (ExpandableListView) findViewById(R.id.left_drawer);
            if (drawerLayout != null) {

                drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);
                // ActionBarDrawerToggle ties together the the proper interactions
                // between the sliding drawer and the action bar app icon
                drawerToggle = new ActionBarDrawerToggle(
                        this,                  /* host Activity */
                        drawerLayout,         /* DrawerLayout object */
                        myToolbar,
                        R.string.drawer_open,  /* "open drawer" description for accessibility */
                        R.string.drawer_close  /* "close drawer" description for accessibility */
                );

                // Registers the toggle for drawer open and close events, so the hamburger icon
                // tracks the drawer state.
                drawerLayout.setDrawerListener(drawerToggle);
                actionBar.setHomeAsUpIndicator(R.drawable.ic_drawer);
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setHomeButtonEnabled(true);


                actionBar.setHomeAsUpIndicator(R.drawable.ic_drawer);
            }

            homeButton = (ImageView) myToolbar.findViewById(R.id.go_home);
            if (homeButton != null) {
                // The button is hidden but still gets its background and click listener.
                if (!withHomeButton) {
                    homeButton.setVisibility(View.GONE);
                }
                if (backgroundRes > 0) {
                    homeButton.setBackgroundResource(backgroundRes);
                }
                homeButton.setOnClickListener(new HomeClickListener());
            }
            // Must be found before initDeleteButtons, which makes it visible and adds a click
            // listener without a null check.
            deleteModeButton = (ImageView) myToolbar.findViewById(R.id.turn_delete_on);
            if (deleteMode) {
                initDeleteButtons();
            } else {
                hideDeleteButtons();
            }

            initDynamicMenu();
            // The help arrays are read here, so showHelperSubmenu and showHelpDialog work only
            // after initToolBar reached this point.
            menuTitles = getResources().getStringArray(R.array.help_sub_menu);
            helpLinks = getResources().getStringArray(R.array.help_sub_menu_links);
            helpTypes = getResources().getStringArray(R.array.help_type);

        }
    }

    protected void setToolbarBackground(int backgroundRes) {
        if (homeButton != null) {
            homeButton.setBackgroundResource(backgroundRes);
        }
    }

    /**
     * An empty or null feature shows nothing.
     */
    protected void showFinishInAppBillingDialog(String appFeature, boolean isSucess) {
        Logger.debug(TAG, "showFinishInAppBillingDialog appFeature=" + appFeature + " isSucess=" + isSucess);
        if (TextUtils.isEmpty(appFeature)) {
            return;
        }

        purchaseUtil.showFinishInAppBillingDialog(this, this, getSupportFragmentManager(), appFeature, isSucess);
    }

    protected void showInfoDialog(int dialogId, int titleResId, int messageResId) {
        AlertDialogFragment alertFragment = AlertDialogFragment.factory.createMessageDialog(dialogId, titleResId, messageResId,
                R.string.btn_close);
        alertFragment.setListener(this);
        alertFragment.show(getSupportFragmentManager(), "alertdialog");
    }

    protected void showMessageDialog(int dialogId, int messageResId, Integer buttonResId) {
        // A title resource of 0 asks the factory for a dialog without a title.
        AlertDialogFragment alertFragment = AlertDialogFragment.factory.createMessageDialog(dialogId, 0, messageResId, buttonResId);
        alertFragment.setListener(this);
        alertFragment.show(getSupportFragmentManager(), "alertdialog");
    }

    protected void showAlertDialog(int dialogId, int messageResId, Integer buttonResId) {
        showMessageDialog(dialogId, messageResId, buttonResId);
    }

    /**
     * Any DialogFragment counts, including the progress dialog.
     */
    protected boolean isDialogShowing() {
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment instanceof DialogFragment) {
                return true;
            }
        }
        return false;
    }

    protected boolean isProfilesScreen() {
        return false;
    }

    /**
     * Returns true whenever the flag was set, even if no message matched the stored version code.
     * The flag is cleared either way, so the check runs only once per flag.
     */
    protected boolean showNewInVersionDialogIfNeeded() {
        boolean needShow = settings.getBoolean("show_new_in_version", false);
        if (Logger.debugEnabled) {
            Logger.debug(TAG, "showNewInVersionDlgIfNeed needShow=" + needShow);
        }
        if (needShow) {
            String message = getNewInVersionString();
            if (!TextUtils.isEmpty(message)) {
                AlertDialogFragment alertFragment = AlertDialogFragment.factory.createTextMessageDialog(66,
                        R.string.info_title, message, R.string.btn_close);
                alertFragment.setListener(this);
                alertFragment.show(getSupportFragmentManager(), "newinversion");
            }
            settings.saveBoolean("show_new_in_version", false, true);
            return true;
        }
        return false;
    }

    protected boolean requestContactsPermissions(boolean justContacts, boolean doRequest) {

        // When status 2 is active, the entries of noPermissions are merged in.
        boolean hasNoPermissionRequests = database.getStatusTable().isStatusActive(2);

        String[] permissions;
        // The first condition that holds picks the array. A screen with keywords wins even when
        // justContacts is true.
        if (UiConst.hasKeywords(activity)) {
            permissions = permissionsCalls;
        } else if (justContacts) {
            permissions = permissionsContacts;
        } else if (UiConst.isResponder(activity)) {
            permissions = permissionsReadContacts;

        } else if (UiConst.isWhatsappResponderOn(activity)) {
            permissions = permissionsSms;
        } else {
            permissions = permissionsMessaging;

        }
        // Copies the array while dropping duplicates, so the same permission never appears twice
        // in the request.
        List<String> permissionsToRequest = new ArrayList<>();
        for (String permission : permissions) {
            if (!permissionsToRequest.contains(permission)) {
                permissionsToRequest.add(permission);
            }
        }

        if (hasNoPermissionRequests) {
            for (String permission : noPermissions) {
                if (!permissionsToRequest.contains(permission)) {
                    permissionsToRequest.add(permission);
                }
            }
        }

        return requestPermissionsIfNeeded(REQUEST_CODE_PERMISSIONS, permissionsToRequest.toArray(new String[permissionsToRequest.size()]), doRequest);
    }

    /**
     * Shows the expiration dialog when more than three days have passed since install_time.
     * Example: an install four days ago gives a gap of 345,600,000 ms, which is above 259,200,000.
     * A missing install_time reads as 0, so the gap is the full epoch time and the dialog shows.
     */
    protected boolean checkWhatsappExpiration() {
        // check expiration period
        long date = settings.getLong("install_time", 0);
        long currentDate = System.currentTimeMillis();
        long timeDelta = currentDate - date;
        Logger.debug(TAG, "IsWhatsAppResponder time diff=" + timeDelta);

        if (timeDelta > TimeUnit.DAYS.toMillis(3)) {
            whatsappExpirationDialog = new WhatsappExpirationDialog();
            // The dialog is created but not shown while the activity is finishing, and then the
            // method returns false.
            if (!isFinishing()) {
                whatsappExpirationDialog.show(getSupportFragmentManager(), "whatsapp_expiration_dialog");
                return true;
            }
        }
        return false;
    }

    /**
     * Adds the new ids to the stored set, so repeated ids don't count twice; the total is the
     * number of distinct ids. Example: 3 stored ids plus 2 new distinct ones gives 5, which
     * unlocks the reward. Sending 2 already stored ids leaves the total at 3.
     */
    protected void sendInvitations(String[] invitationIds) {

        if (invitationIds == null || invitationIds.length == 0) {
            if (Logger.debugEnabled) {
                Logger.debug(TAG, "Sending 0 invitation. return.");
            }
            return;
        }

        Set<String> startingSetOfInvites = settings.getStringSet("sent.invite", new HashSet<String>());

        startingSetOfInvites.addAll(Arrays.asList(invitationIds));

        int totalSentInvites = startingSetOfInvites.size();

        if (Logger.debugEnabled) {
            Logger.debug(TAG, "Sent " + totalSentInvites + " invitation.");
        }

        settings.saveStringSet("sent.invite", startingSetOfInvites, true);

        // The reward removes ads, hides the remove-ads and invite menu rows, and adds the sender
        // keyword bonus when keywords are used; the menu is then rebuilt.
        if (totalSentInvites >= 5) {
            if (Logger.debugEnabled) {
                Logger.debug(TAG, "Sent " + totalSentInvites + " invitation. Remove Ads.");
            }
            UiConst.setAdsRemoved(context, true);
            MenuData removeAdsMenuData = purchaseDao.getMenuDataByFeature("remove.ads");
            if (removeAdsMenuData != null) {
                purchaseDao.setMenuVisible(removeAdsMenuData.getId(), false);
                UiConst.updateFeatures(context, removeAdsMenuData.getAppFeature(), true);
            }
            MenuData sentInviteMenuData = purchaseDao.getMenuDataByFeature("sent.invite");
            if (sentInviteMenuData != null) {
                purchaseDao.setMenuVisible(sentInviteMenuData.getId(), false);
            }
            if (UiConst.hasKeywords(context)) {
                KeywordUtils.insertSentInviteBonus(context);
                sendTrackEvent("invite_action", "invite_send", "enough");
                sendTrackEvent("rewards_action", "add_sender_kw", "sucess");
            }

            initDynamicMenu();
            if (handler != null) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Snackbar.make(findViewById(android.R.id.content), R.string.invite_sent_max_count, Snackbar.LENGTH_LONG).show();
                    }
                }, 5000L);
            }
            // The message is also saved under show_snackbar_string. onResume shows that saved text
            // after 5 s and clears it.
            settings.saveString("show_snackbar_string", getString(R.string.invite_sent_max_count), true);
        } else if (handler != null) {
            // Replaces the literal %s in the template with the distinct count, such as 3.
            String message = getResources().getString(R.string.invite_sent_less).replace("%s", String.valueOf(totalSentInvites));
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showSnackbar(message, Snackbar.LENGTH_LONG);
                }
            }, 5000L);
            settings.saveString("show_snackbar_string", message, true);
            sendTrackEvent("invite_action", "invite_send", "count_" + totalSentInvites);
        }
    }

    /**
     * Hook that lets a subclass add extras to intents opened through openActivityByName.
     */
    protected void configureIntent(Intent intent) {
    }

    protected void openActivityByName(String className) {
        try {
            // The class name comes from menu rows or help links. An unknown class or an
            // unregistered activity is caught and logged only when debug logging is on.
            Intent intent = new Intent(context, Class.forName(className));
            configureIntent(intent);
            startActivity(intent);
        } catch (ClassNotFoundException e) {
            if (Logger.debugEnabled) {
                Logger.error(TAG, "Error open from menu class " + className, e);
            }
        } catch (ActivityNotFoundException e) {
            if (Logger.debugEnabled) {
                Logger.error(TAG, "ActivityNotFoundException open from menu class " + className, e);
            }
        }
    }

    protected void openKeywordDashboard(int snackbarResId) {
        try {
            Intent intent = new Intent(context, Class.forName("com.zalneren.callsautoresponder.screen.KeywordDashboard"));
            // Sends the resource id to the dashboard; -1 means no message. The dashboard's reply
            // is picked up in onActivityResult by result code -11 and its snackbarStr extra.
            intent.putExtra("snackbarStr", snackbarResId);
            startActivityForResult(intent, RC_OPEN_KEYWORD_DASHBOARD);
        } catch (ClassNotFoundException e) {
            if (Logger.debugEnabled) {
                Logger.error(TAG, "Error open from menu class com.zalneren.callsautoresponder.screen.KeywordDashboard", e);
            }
        } catch (ActivityNotFoundException e) {
            if (Logger.debugEnabled) {
                Logger.error(TAG, "ActivityNotFoundException open from menu class com.zalneren.callsautoresponder.screen.KeywordDashboard", e);
            }
        }
    }

    protected boolean openKeywordDashboardPending(int snackbarResId) {
        // Consumes the pending flag set in doPositiveClick, so the dashboard opens only once after
        // a login.
        boolean needOpen = settings.getBoolean("kw_dashboard_open", false);
        if (needOpen) {
            openKeywordDashboard(snackbarResId);
            settings.saveBoolean("kw_dashboard_open", false, true);
            return true;
        } else {
            return false;
        }
    }

    protected void showKeywordDashboardOrLogin() {
        // Without a stored login, the user first sees confirm dialog 78, whose answer goes to
        // doPositiveClick or doNegativeClick.
        boolean loggedIn = settings.getBoolean("user_login", false);
        if (!loggedIn) {
            AlertDialogFragment alertFragment = AlertDialogFragment.factory.createConfirmDialog(78,
                    R.string.fb_pls_login_title, R.string.fb_pls_login_message, R.string.btn_ok, R.string.btn_cancel);
            alertFragment.setListener(this);
            alertFragment.show(getSupportFragmentManager(), "alertdialog");
        } else {
            openKeywordDashboard(-1);
        }
    }

    protected boolean showHelperSubmenu(String menuTitle) {

        // Matches the localized Help title. It needs menuTitles from initToolBar, and drawerLayout
        // must be non-null because the drawer is closed here.
        if (menuTitles != null && menuTitles.length > 0 && menuTitle != null && menuTitle.equals(getResources().getString(R.string.menu_help))) {
            showHelpDialog();
            drawerLayout.closeDrawer(drawerList);
            if (Logger.debugEnabled) {
                Logger.debug(TAG, "showHelperSubmenu TRUE");
            }
            return true;
        }
        Logger.debug(TAG, "showHelperSubmenu FALSE");
        return false;
    }

    /**
     * Handles a click on an item of the drawer menu.
     */
    protected void onDrawerItemClick(MenuData menuData) {

        if (Logger.debugEnabled) {
            Logger.debug(TAG, "onDrawerItemClick menu : " + menuData.toString());

        }

        // Only non-static rows with order 1 are tracked, as ads_action events that carry the row
        // name and link.
        if (!menuData.isStatic() && menuData.getOrder() == 1) {
            sendTrackEvent("ads_action", "menu_press", menuData.getName() + " " + menuData.getLink());
        }

        String menuTitle = menuData.getName();
        // The fixed titles for copy-database and stop-logs are compared with localized strings
        // first. These paths return without closing the drawer.
        if (menuTitle != null && menuTitle.equals(getResources().getString(R.string.menu_copy_db))) {
            copyDatabaseToSdCard();
            return;
        }
        if (menuTitle != null && menuTitle.equals(getResources().getString(R.string.menu_stop_send_server_logs))) {
            CallsAutoresponderApplication.stopDebugMode(context, settings);
            StatusHandlerUtils.sendTurnOffDebug(false, BaseActivity.this);
            Snackbar.make(findViewById(android.R.id.content), R.string.debug_turned_off, Snackbar.LENGTH_LONG).show();
            return;
        }

        if (showHelperSubmenu(menuTitle)) {
            return;
        }

        // Dispatch priority: a tag wins, then a link, then the invite feature, then purchase rows
        // with order 2. Rows matching none of these just close the drawer.
        if (!TextUtils.isEmpty(menuData.getTag())) {
            // This tag value now starts the FirebaseUI login toggle.
            if (menuData.getTag().equals("com.facebook.accountkit.AccountKitActivity")) {
                onFbPhoneLogin();
            } else if (menuData.getTag().equals("com.zalneren.callsautoresponder.screen.KeywordDashboard")) {
                showKeywordDashboardOrLogin();
            } else if (menuData.getTag().startsWith("com.zalneren.callsautoresponder.screen.Settings")) {
                // Any tag starting with the Settings class name opens the Settings screen; start
                // failures are ignored.
                Intent intent = new Intent(context, Settings.class);
                try {
                    startActivity(intent);
                } catch (Exception e) {

                }
            } else {
                // The current screen stays open only when its simple class name equals the main
                // activity's. Every other screen finishes after starting the target.
                boolean isCurrentActivity = CallsAutoresponderApplication.getMainActivityClass(this).getSimpleName().equals(getClass().getSimpleName());
                openActivityByName(menuData.getTag());
                if (!isCurrentActivity) {
                    finish();
                }
            }
        } else if (!TextUtils.isEmpty(menuData.getLink())) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(menuData.getLink()));
            startActivity(intent);
        } else if ("sent.invite".equals(menuData.getAppFeature())) {
            onInviteClicked();
        } else if (menuData.getOrder() == 2) {
            String message;
            if (menuData != null && menuData.getSku() != null && menuData.getSku().equals("smsautoreply.all.inone")) {
                String messageTemplate = getResources().getString(R.string.unlock_all_responder_message);
                SkuDetails skuDetails = getSkuDetails("smsautoreply.all.inone");
                // Without loaded SKU details, %s is replaced by an empty string, so the dialog
                // shows no price.
                String price = skuDetails != null ? skuDetails.getPrice() : "";
                message = messageTemplate.replace("%s", price);
                AlertDialogFragment alertFragment = AlertDialogFragment.factory.createTextConfirmDialog(94,
                        R.string.info_title, message,
                        R.string.btn_ok, R.string.btn_cancel);
                alertFragment.setListener(this);
                alertFragment.show(getSupportFragmentManager(), "unlock_all_responder");
            } else if (menuData != null && menuData.getSku() != null && menuData.getSku().equals("smsautoreply.all.social")) {
                String messageTemplate = getResources().getString(R.string.unlock_all_social_message);
                SkuDetails skuDetails = getSkuDetails("smsautoreply.all.social");
                String price = skuDetails != null ? skuDetails.getPrice() : "";
                message = messageTemplate.replace("%s", price);
                AlertDialogFragment alertFragment = AlertDialogFragment.factory.createTextConfirmDialog(101,
                        R.string.info_title, message,
                        R.string.btn_ok, R.string.btn_cancel);
                alertFragment.setListener(this);
                alertFragment.show(getSupportFragmentManager(), "unlock_all_social");

            } else {
                launchPurchase(menuData);
            }
        }
        // Needs drawerLayout. Reached by every branch that did not return early.
        drawerLayout.closeDrawer(drawerList);
    }

    protected void onInviteClicked() {
        Logger.debug(TAG, "onInviteClicked");

        boolean shareStarted = false;
        try {
            int availableResult = GooglePlayServicesUtil.isGooglePlayServicesAvailable(
                    getApplicationContext());
            // The invite builder is used only when Play services report SUCCESS. In every other
            // case, including an exception, the snackbar and the error event below run.
            if (availableResult == ConnectionResult.SUCCESS) {
                Intent intent = new AppInviteInvitation.IntentBuilder(getString(R.string.invitation_title))
                        .setMessage(getString(R.string.invitation_message))
                        .setDeepLink(Uri.parse(getString(R.string.invitation_deep_link)))
                        .setCallToActionText(getString(R.string.invitation_cta))
                        .build();
                // The ids of the invitations sent come back under RC_INVITE and are counted in
                // sendInvitations.
                startActivityForResult(intent, RC_INVITE);

                shareStarted = true;
            }
        } catch (Exception e) {
            if (Logger.debugEnabled) {
                Logger.error(TAG, "onInviteClicked exception " + e.getMessage(), e);
            }
        }
        if (!shareStarted) {
            Snackbar
                    .make(findViewById(android.R.id.content), R.string.google_play_service_unavailable, Snackbar.LENGTH_LONG)
                    .show();
            sendTrackEvent("invite_action", "invite_send", "error");
        }
    }

    protected boolean isGooglePlayServicesAvailable() {
        boolean isAvailable = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS;
        Logger.info(TAG, "isGooglePlayServicesAvailable isAvailable=" + isAvailable);
        return isAvailable;
    }

    protected void showTooltip(View anchorView, int textResId) {
        // A null parent means the offset stays in screen coordinates.
        showTooltipInParent(anchorView, textResId, null);
    }

    protected void showTooltipAt(View anchorView, int textResId, View parentView) {
        showTooltipInParent(anchorView, textResId, parentView);
    }

    /**
     * Places a full-width tooltip 2 px below the anchor. Example: an anchor at screen y 300 with
     * height 48 gives y 350; with a parent at screen y 100 it becomes 250.
     */
    protected void showTooltipInParent(View anchorView, int textResId, View parentView) {
        View popupView = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.popup, null, false);
        TextView tooltipText = (TextView) popupView.findViewById(R.id.tooltip_text);
        ImageView closeButton = (ImageView) popupView.findViewById(R.id.close_window);
        // Only one tooltip exists at a time; any open one is dismissed before the field is
        // replaced.
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
        popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        tooltipText.setText(textResId);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });
        int[] anchorLocation = new int[2];
        anchorView.getLocationOnScreen(anchorLocation);
        int y = anchorLocation[1] + anchorView.getHeight() + 2;
        if (parentView != null) {
            int[] parentLocation = new int[2];
            parentView.getLocationOnScreen(parentLocation);
            y -= parentLocation[1];
        }
        popupWindow.setTouchable(true);
        // The window is not focusable and does not need the input method, so the keyboard and
        // focus of the screen underneath stay as they are.
        popupWindow.setFocusable(false);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        // Any touch closes the tooltip
        popupWindow.setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    popupWindow.dismiss();
                }
                return true;
            }
        });
        // The computed y is applied with top-left gravity at x 0, across the full width.
        popupWindow.showAtLocation(anchorView, Gravity.TOP | Gravity.LEFT, 0, y);
    }

    /**
     * Acts only when the state actually changes, so repeated calls don't fire onDeleteModeToggled
     * twice. Needs deleteButtonsView to have been found by initDeleteButtons or hideDeleteButtons.
     */
    protected void setDeleteMode(boolean on) {
        if (Logger.debugEnabled) {
            Logger.debug(TAG, "turnDeleteMode isOn=" + on);
        }
        if (deleteModeOn != on) {
            deleteModeOn = on;
            deleteButtonsView.setVisibility(on ? View.VISIBLE : View.GONE);
            onDeleteModeToggled(on);
        }
    }

    /**
     * Hook fired once per real mode change with the new state.
     */
    protected void onDeleteModeToggled(boolean isOn) {

    }

    /**
     * Hook returning every id of the list for select-all. In this class it returns null, which
     * makes select-all do nothing.
     */
    protected ArrayList<Long> getSelectedIds() {
        return null;
    }

    /**
     * Hook asked before a non-empty selection is deleted. Returning false keeps both the mode and
     * the selection.
     */
    protected boolean canDeleteSelected() {
        return true;
    }

    /**
     * Hook run after every delete-mode button action and after back in delete mode, so the
     * subclass can refresh its list.
     */
    protected void onDeleteModeChanged() {

    }

    /**
     * Returns true when the checkbox was shown, meaning delete mode is on.
     */
    protected boolean updateCheckBox(int position, CheckBoxHolder holder) {
        if (deleteModeOn) {
            showCheckBox(position, holder);
            return true;
        } else {
            hideCheckBox(holder);
        }
        return false;
    }

    protected void showCheckBox(final int position, CheckBoxHolder holder) {
        if (holder == null) {
            return;
        }
        if (holder.checkBox != null) {
            holder.checkBox.setVisibility(View.VISIBLE);
            // The listener is replaced on every bind, so a reused row reports its current position
            // to onItemChecked.
            holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    Logger.debug(TAG, "onCheckedChanged position=" + position + " isChecked=" + isChecked + " deleteModeOn=" + deleteModeOn
                            + " buttonView=" + buttonView);

                    onItemChecked(position, isChecked);
                }
            });
        }

        if (holder.divider != null) {
            holder.divider.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hook receiving checkbox changes by row position.
     */
    protected void onItemChecked(int position, boolean isChecked) {

    }

    /**
     * Unlike showCheckBox, this needs a non-null holder.
     */
    protected void hideCheckBox(CheckBoxHolder holder) {
        if (holder.checkBox != null) {
            holder.checkBox.setVisibility(View.GONE);
        }
        if (holder.divider != null) {
            holder.divider.setVisibility(View.GONE);
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

        if (Logger.debugEnabled) {
            Logger.debug(TAG, "onConnectionFailed : result=" + connectionResult);
        }
    }

    protected void addRequestPermissionIfNeeded(ArrayList<String> permissionsList, boolean doRequest, String permissionName) {
        // With doRequest false the permission is never added, whatever its grant state.
        boolean needCheck = doRequest && ContextCompat.checkSelfPermission(context, permissionName) !=
                PackageManager.PERMISSION_GRANTED;
        if (needCheck) {
            Logger.debug(TAG, "addRequestPermissionIfNeeded for " + permissionName);
            permissionsList.add(permissionName);
        }
    }

    /**
     * An empty array returns true, which is why callers check the length first.
     */
    protected boolean isAllPermissionsGranted(int[] grantResults) {
        boolean isAllGranted = true;
        for (int grantResult : grantResults) {
            if (grantResult != PackageManager.PERMISSION_GRANTED) {
                isAllGranted = false;
            }
        }
        Logger.info(TAG, "isAllPermissionsGranted " + isAllGranted);
        return isAllGranted;
    }

    protected void acquireGooglePlayServices() {
        Logger.info(TAG, "acquireGooglePlayServices");
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        final int connectionStatusCode = apiAvailability.isGooglePlayServicesAvailable(this);
        if (apiAvailability.isUserResolvableError(connectionStatusCode)) {
            showPlayServicesErrorDialog(connectionStatusCode);
        }
    }

    /**
     * App type 11 uses the notification-policy check and type 12 the write-settings check; every
     * other type is allowed.
     */
    protected boolean isSpecialModeAllowed(SharedPreferenceData prefs) {
        if (CallsAutoresponderApplication.getAppType() == 11) {
            return isNotificationModeAllowed(prefs);
        } else if (CallsAutoresponderApplication.getAppType() == 12) {
            return isWriteSettingsAllowedForDataMode(prefs);
        } else {
            return true;
        }
    }

    protected boolean isWriteSettingsAllowed(SharedPreferenceData prefs) {
        boolean result = true;
        // The checks matter only when the profile turns vibration off. Below API 23 the result
        // stays true, because no runtime grant applies there.
        if (!prefs.turnOffVibration) {
            return true;
        }
        if (Build.VERSION.SDK_INT >= 23) {
            if (CallsAutoresponderApplication.getAppType() == 11) {
                result = isNotificationPermissionGranted();
            } else {
                result = isWriteSettingsGranted();
            }
        }
        return result;
    }

    protected boolean isNotificationModeAllowed(SharedPreferenceData prefs) {
        // Same rule as isWriteSettingsAllowed for notification-policy access: vibration off and
        // API 23+ are both needed for the check to matter.
        if (!prefs.turnOffVibration) {
            return true;
        }
        boolean result = true;
        if (Build.VERSION.SDK_INT >= 23) {
            result = isNotificationPermissionGranted();
        }
        return result;
    }

    protected boolean isWriteSettingsAllowedForDataMode(SharedPreferenceData prefs) {
        // Same rule for write-settings access on API 23+ when vibration is turned off.
        if (!prefs.turnOffVibration) {
            return true;
        }
        boolean result = true;
        if (Build.VERSION.SDK_INT >= 23) {
            result = isWriteSettingsGranted();
        }
        return result;
    }

    @TargetApi(23)
    protected boolean isNotificationPermissionGranted() {
        // If silent_on_status is off, notification-policy access isn't needed and counts as
        // granted. Any exception while checking counts as not granted.
        if (!isNeedSilentMode()) {
            return true;
        }
        try {
            // Starting in Android M, the Do Not Disturb permission is granted
            // by a special screen in settings and can't be granted at runtime
            NotificationManager mNotificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            boolean hasNotificationPermission = mNotificationManager.isNotificationPolicyAccessGranted();
            Logger.info(TAG, "isHasNotificationManagerPermissionsAPI23 hasNotificationPermission=" + hasNotificationPermission);
            return hasNotificationPermission;
        } catch (Exception e) {
            Logger.error(TAG, "isHasNotificationManagerPermissionsAPI23 exception " + e.getMessage(), e);
        }
        return false;
    }

    /**
     * On API 23 with a manufacturer name that contains the checked string, it sets the
     * interruption filter directly and returns false. On other API 23+ devices it opens the
     * policy-access settings and returns true. Below 23, or on an exception, it returns false.
     */
    protected boolean addNotificationManagerPermissions() {
        try {
            Logger.info(TAG, "addNotificationManagerPermissions MANUFACTURER=" +
                    Build.MANUFACTURER.toUpperCase() + " SDK_INT=" + Build.VERSION.SDK_INT);
            if (Build.VERSION.SDK_INT == 23 && (Build.MANUFACTURER.toUpperCase()).contains("LG")) {
                Logger.info(TAG, "addNotificationManagerPermissions setInterruptionFilter");
                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_NONE);
            } else if (Build.VERSION.SDK_INT >= 23) {
                Logger.info(TAG, "addNotificationManagerPermissions GET_NOTIFICATION_POLICY_ACCESS");
                Intent intent = new Intent("android.settings.NOTIFICATION_POLICY_ACCESS_SETTINGS");
                startActivityForResult(intent, REQUEST_CODE_NOTIFICATION_POLICY_ACCESS);
                return true;
            }
        } catch (Exception e) {
            Logger.error(TAG, "addNotificationManagerPermissions exception:" + e.getMessage(), e);
        }
        return false;
    }

    @TargetApi(23)
    protected boolean isWriteSettingsGranted() {
        try {
            // Any exception while checking counts as no permission.
            boolean hasWriteSettingsPermission = android.provider.Settings.System.canWrite(context);
            Logger.info(TAG, "isHasWriteSettingsPermissionsAPI23 hasWriteSettingsPermission=" + hasWriteSettingsPermission);
            return hasWriteSettingsPermission;


        } catch (Exception e) {
            Logger.error(TAG, "isHasWriteSettingsPermissionsAPI23 exception " + e.getMessage(), e);
        }
        return false;
    }

    /**
     * Returns true only when the per-package write-settings screen was opened, on API 23+; the
     * reply arrives under REQUEST_CODE_WRITE_SETTINGS.
     */
    protected boolean addWriteSettingsPermissions() {
        try {
            Logger.info(TAG, "addWriteSettingsPermissions sdk=" + Build.VERSION.SDK_INT);
            if (Build.VERSION.SDK_INT >= 23) {
                Logger.info(TAG, "addWriteSettingsPermissions GET_WRITE_SETTINGS_ACCESS");
                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                intent.setData(Uri.parse("package:" + getApplicationContext().getPackageName()));
                startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                return true;
            }

        } catch (Exception e) {
            Logger.error(TAG, "addWriteSettingsPermissions exception:" + e.getMessage(), e);
        }
        return false;
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // The Play services request is handled first. Next, a result code of -11 with data is
        // handled for any request code. The switch comes last.
        super.onActivityResult(requestCode, resultCode, data);
        Logger.debug(TAG, "onActivityResult requestCode=" + requestCode + " resultCode=" + resultCode);
        if (requestCode == PLAY_SERVICES_RESOLUTION_REQUEST) {
            if (resultCode != RESULT_OK) {
                Logger.info(TAG, "This app requires Google Play Services. Please install " +
                        "Google Play Services on your device and relaunch this app.");
                // On failure the library is asked to make Play services available; the hook runs
                // only on RESULT_OK.
                GoogleApiAvailability.getInstance().makeGooglePlayServicesAvailable(this);
            } else {
                onPlayServicesResolved();
            }
            return;
        }
        if (resultCode == -11 && data != null) {
            // A missing or non-positive resource id shows no snackbar, but the menu is still
            // rebuilt.
            int snackbarStr = data.getIntExtra("snackbarStr", -1);
            if (snackbarStr > 0) {
                Snackbar.make(findViewById(android.R.id.content), snackbarStr, Snackbar.LENGTH_LONG).show();
            }
            initDynamicMenu();
            return;
        }
        switch (requestCode) {
            case RC_INVITE:
                if (resultCode == RESULT_OK) {
                    // Get the invitation IDs of all sent messages
                    String[] ids = AppInviteInvitation.getInvitationIds(resultCode, data);

                    sendInvitations(ids);
                } else {
                    if (Logger.debugEnabled) {
                        Logger.debug(TAG, "Sending failed or it was canceled.");
                    }
                }
                break;
            case FACEBOOK_LOGIN_REQUEST: {
                Logger.debug(TAG, "Firebase Auth result received.");
                // RESULT_OK = -1 = Activity.RESULT_OK
                // RESULT_CANCELED = 0 = Activity.RESULT_CANCELED

                IdpResponse resultData = IdpResponse.fromResultIntent(data);

                // A null response counts as a failed login and goes into the failure counter.
                if (resultData == null) {

                    Logger.debug(TAG, "Firebase Auth response is NULL. Return.");
                    handleFirebaseLoginError();
                    break;
                } else {

                    Logger.debug(TAG, "Firebase Auth result =" + resultData.toString());

                }
                if (resultCode == RESULT_OK) {
                    // After RESULT_OK the code expects a signed-in user; a null current user would
                    // throw a NullPointerException here.
                    Logger.debug(TAG, "Firebase Auth User=" + FirebaseAuth.getInstance().getCurrentUser().getDisplayName());
                    onFirebaseLoginSuccess();
                } else {
                    Logger.debug(TAG, "Sign in failed.");
                    handleFirebaseLoginError();
                }
                break;

            }
        }

    }

    /**
     * While delete mode is on, back only leaves the mode and refreshes; otherwise, or while
     * finishing, it does the normal back action.
     */
    @Override
    public void onBackPressed() {
        boolean isFinishing = isFinishing();
        if (!isFinishing) {
            if (deleteModeOn) {
                setDeleteMode(false);
                onDeleteModeChanged();
            } else {
                super.onBackPressed();
            }
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        Logger.debug(TAG, "onDestroy this=" + this);
        if (drawerAdapter != null) {
            drawerAdapter.release();
            drawerAdapter = null;
        }
        progressDialog = null;
        // The billing singleton is shared, so it is destroyed only when this screen is the last
        // open activity.
        if (CallsAutoresponderApplication.getInstance().getActivityCount() == 1) {
            if (billingManager != null) {
                billingManager.destroy();
            }
        }
        // Clearing these lets late callbacks detect destruction: BillingListener checks activity,
        // and sendInvitations checks handler.
        inputMethodManager = null;
        handler = null;
        selectedIds = null;
        billingManager = null;
        activity = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (Logger.debugEnabled) {
            Logger.debug(TAG, "onOptionsItemSelected id=" + item.getItemId());
        }
        // The toolbar home item always leaves to the home screen instead of going up.
        if (item.getItemId() == android.R.id.home) {
            return exitToHome();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (Logger.debugEnabled) {
            Logger.debug(TAG, "onRequestPermissionsResult requestCode=" + requestCode);
        }
        if (requestCode == REQUEST_CODE_PERMISSIONS) {
            if (grantResults.length > 0) {
                if (isAllPermissionsGranted(grantResults)) {
                    // The 200 ms delay lets the permission dialog finish closing before
                    // onPermissionsGranted runs.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            onPermissionsGranted();
                        }
                    }, 200L);
                } else {
                    showNoPermissionsDialog();
                }
            }
        } else if (requestCode == 11) {
            int length = grantResults.length;
        } else if (requestCode == REQUEST_CODE_ASK_PERMISSION) {
            if (grantResults.length > 0) {
                if (isAllPermissionsGranted(grantResults)) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // After the grant, the copy is retried through copyDatabaseToSdCard.
                            copyDatabaseToSdCard();
                        }
                    }, 200L);
                } else {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // On denial it shows whatever text is stored under
                            // show_snackbar_string.
                            String snackbarStr = settings.getString("show_snackbar_string", null);
                            showSnackbar(snackbarStr, Snackbar.LENGTH_LONG);
                        }
                    }, 200L);
                }
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Logger.debug(TAG, "onResume Setting Tracker screen name: " + getLocalClassName());
        // The stored text is shown after 5 s and cleared at once by saving an empty string, so it
        // appears only once. isEmpty treats null and an empty string alike.
        final String snackbarStr = settings.getString("show_snackbar_string", null);
        if (!TextUtils.isEmpty(snackbarStr)) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showSnackbar(snackbarStr, Snackbar.LENGTH_LONG);
                }
            }, 5000L);
            settings.saveString("show_snackbar_string", "", true);
        }
    }

    /**
     * Anchored to the content view, so it works on any screen layout.
     */
    private void showSnackbar(String m, int length) {
        Snackbar.make(findViewById(android.R.id.content), m, length).show();
    }

    @Override
    protected void onPause() {
        // Dismissed so the popup does not outlive the screen's visible state.
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
        super.onPause();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Shows the dialog onStop hid again, under the same tag that showProgressDialog uses.
        if (progressDialog != null && dialogDismissed) {
            FragmentManager fm = getSupportFragmentManager();
            progressDialog.show(fm, "progressbar_fragment");
        }
    }

    /**
     * Only one progress dialog at a time; the call is ignored while one exists. The title is
     * always please_wait_title.
     */
    protected void showProgressDialog(int method, int titleResId) {
        if (progressDialog != null) {
            return;
        }

        final FragmentManager fm = getSupportFragmentManager();
        progressDialog = ProgressDialogFragment.newInstance(method, R.string.please_wait_title, titleResId, false);
        progressDialog.show(fm, "progressbar_fragment");
        dialogDismissed = false;

    }

    /**
     * Same as showProgressDialog, except the caller chooses whether the dialog can be cancelled.
     */
    protected void showProgressDialogCancelable(int method, int titleResId, boolean zdCancellable) {
        if (progressDialog != null) {
            return;
        }

        final FragmentManager fm = getSupportFragmentManager();
        progressDialog = ProgressDialogFragment.newInstance(method, R.string.please_wait_title, titleResId, zdCancellable);
        progressDialog.show(fm, "progressbar_fragment");
        dialogDismissed = false;

    }

    /**
     * Adds the dialog through a committed transaction under its own tag. The onStart re-show uses
     * the other tag.
     */
    protected void showProgressDialogFragment(int method, int titleResId) {
        if (progressDialog != null) {
            return;
        }
        progressDialog = ProgressDialogFragment.newInstance(method, R.string.please_wait_title, titleResId, false);
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.add(progressDialog, "progressbar_fragment_loading");
        ft.commit();
        dialogDismissed = false;
    }

    @Override
    protected void onStop() {
        if (progressDialog != null) {
            try {
                // Dismissing after the state was saved can throw IllegalStateException, which is
                // ignored. The flag is set either way, so onStart shows the dialog again.
                progressDialog.dismiss();
            } catch (IllegalStateException e) {

            }
            dialogDismissed = true;
        }
        super.onStop();
    }

    protected class BillingListener implements BillingManager.BillingEventListener {
        /**
         * The menu row of the purchase in progress. setPendingPurchase casts its argument, so it
         * accepts only a MenuData or null.
         */
        MenuData pendingPurchase;
        protected boolean billingReady = false;

        public void setPendingPurchase(Object purchase) {
            this.pendingPurchase = (MenuData) purchase;
        }

        @Override
        public void onBillingSetupFinished() {
            Logger.debug(TAG, "onBillingClientSetupFinished.");
            // Only records readiness; nothing in this class reads the flag.
            billingReady = true;
        }

        @Override
        public void onBillingDisconnected() {

        }

        @Override
        public void onPurchaseError(String sku, int errorCode, String errorMessage) {
            Logger.debug(TAG, "onPurchaseError errorCode=" + errorCode + " errorMessage=" + errorMessage);
            // Errors are tracked under the SKU but do not clear pendingPurchase.
            sendTrackEvent("inapp_billing", sku, "error");
        }

        @Override
        public void onPurchaseCanceled(int errorCode, String errorMessage) {
            Logger.debug(TAG, "onPurchaseCanceled errorCode=" + errorCode + " errorMessage=" + errorMessage);
            // Acts only while a purchase is pending: it shows the failure dialog, tracks the SKU
            // and clears the pending row.
            if (pendingPurchase != null) {
                showFinishInAppBillingDialog(pendingPurchase.getAppFeature(), false);
                String eventLabel = pendingPurchase == null ? "" : pendingPurchase.getSku();
                sendTrackEvent("inapp_billing", eventLabel, "error");
                pendingPurchase = null;
            }
        }

        @Override
        public void onPurchasesUpdated(List<Purchase> purchaseList) {
            Logger.debug(TAG, "onPurchasesUpdated purchaseList=" + purchaseList);
            // The SKUs go to a background service. When it finishes, the drawer is rebuilt on the
            // UI thread, but only while activity is not null, which means before onDestroy.
            String[] skus = purchaseUtil.getSkus(purchaseList);
            PurchaseHandlerIntentService.startPurchaseHandling(context, skus, new PurchaseHandlerIntentService.PurchaseHandlerListener() {
                @Override
                public void onHandlingFinished() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (activity != null) {
                                try {
                                    initDynamicMenu();
                                } catch (Exception e) {
                                    Logger.warn(TAG, "PurchaseHandlerIntentService.FinishListener onFinish Exception " + e.getMessage());
                                }
                            }
                        }
                    });
                }
            });

            // The success dialog follows the pending row; its feature decides what the dialog
            // shows.
            if (pendingPurchase != null) {
                showFinishInAppBillingDialog(pendingPurchase.getAppFeature(), true);
            }
            // Cleared whether or not a dialog was shown, so later updates don't show it again.
            pendingPurchase = null;
        }

        @Override
        public void onPurchaseOwned(String appFeature) {
            Logger.debug(TAG, "onPurchaseOwened ");
            // A null feature does nothing. Otherwise the feature is marked owned, the menu rebuilt
            // and the already-owned dialog shown.
            if (appFeature != null) {
                purchaseUtil.markPurchaseOwned(context, appFeature);

                initDynamicMenu();
                purchaseUtil.showOnlyOwnedDialog(BaseActivity.this, BaseActivity.this.getSupportFragmentManager(), BaseActivity.this);
            }
        }
    }

    /**
     * The progress dialog is shown before the background work, and the result snackbar after it.
     */
    private class CopyDatabaseTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            showProgressDialog(0,
                    R.string.please_wait_title);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            dismissProgressDialog();
            if (result) {
                showSnackbar("Database was copied to SD card root directory", Snackbar.LENGTH_LONG);
            } else {
                showSnackbar("Database wasn't copied to SD card root directory", Snackbar.LENGTH_LONG);
            }
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean copied = true;

            FileInputStream in = null;
            FileOutputStream out = null;
            try {
                File deviceDBFile = new File(CallsAutoresponderApplication.getDatabaseFilePath(BaseActivity.this));
                Logger.debug(TAG, "deviceDBFile path=" + deviceDBFile.getPath() + " =" + deviceDBFile.length());
                // If the app storage directory is null, the copy goes to /mnt/sdcard.
                File outputDirectory = FileUtils.getAppStorageDir("db", -1);
                Logger.debug(TAG, "output directory path=" + (outputDirectory == null ? null : outputDirectory.getPath()));
                File sdCardDBFile = new File(outputDirectory == null ? new File("/mnt/sdcard") : outputDirectory,
                        File.separator + "autoresponses.db");
                Logger.debug(TAG, "sdCardDBFile=" + sdCardDBFile.getPath().toString());

                // The old copy is deleted and then a new empty file created; the parent directory
                // is created again if it is still missing. createNewFile's result is only logged.
                if (!sdCardDBFile.getParentFile().exists()) {
                    boolean created = sdCardDBFile.getParentFile().mkdirs();
                    Logger.debug(TAG, "directory " + outputDirectory + " directory was created " + created);
                }
                if (sdCardDBFile.exists()) {
                    boolean deleted = sdCardDBFile.delete();
                    Logger.debug(TAG, "delete old db file " + deleted);
                }
                if (!sdCardDBFile.getParentFile().exists()) {
                    boolean oldDirExists = sdCardDBFile.getParentFile().mkdirs();
                    Logger.debug(TAG, "create parent directory " + oldDirExists);
                }
                boolean fileCreated = sdCardDBFile.createNewFile();
                Logger.debug(TAG, "createNewFile " + fileCreated);
                in = new FileInputStream(deviceDBFile);
                out = new FileOutputStream(sdCardDBFile);

                // Copies in 1256-byte chunks until read returns -1. Example: a 3000-byte file is
                // written as 1256, 1256 and 488 bytes.
                byte[] buffer = new byte[1256];
                int bytesRead;
                while ((bytesRead = in.read(buffer)) != -1) {
                    out.write(buffer, 0, bytesRead);
                    Logger.debug(TAG, "write " + bytesRead + " bytes");

                }
                out.flush();
            } catch (Exception e) {
                // Any failure while resolving paths, creating the file or copying makes the task
                // report false.
                copied = false;
                Logger.error(TAG, "copyApplicationDBToSDCard() - Database file copy to SD card failed.", e);
            } finally {
                // Each stream is closed in its own try, so a failure closing the input still lets
                // the output close.
                try {
                    if (in != null) {
                        in.close();
                    }
                } catch (Exception e) {
                    Logger.error(TAG, "Catched Exception", e);
                }
                try {
                    if (out != null) {
                        out.close();
                    }
                } catch (Exception e) {
                    Logger.error(TAG, "Catched Exception", e);
                }
            }
            return copied;
        }



    }

    protected boolean isNeedSilentMode() {
        // Read by isNotificationPermissionGranted to decide whether policy access is needed at
        // all.
        boolean result = settings.getBoolean("silent_on_status", false);
        Logger.info(TAG, "isNeedSilentMode " + result);
        return result;
    }

    protected boolean isBatteryOptimizationIgnored() {
        boolean result = true;
        // Below API 23 there is no battery optimization to ignore, so it counts as ignored.
        if (Build.VERSION.SDK_INT >= 23) {
            result = isIgnoringBatteryOptimizations();
        }
        return result;

    }

    @TargetApi(23)
    protected boolean isIgnoringBatteryOptimizations() {
        String packageName = context.getPackageName();
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        Logger.debug(TAG, "appInWhiteListAPI23 isIgnoringBatteryOptimizations=" + pm.isIgnoringBatteryOptimizations(packageName));
        if (pm.isIgnoringBatteryOptimizations(packageName)) {
            return true;
        }
        return false;
    }

    /**
     * Shows confirm dialog 82 and clears show_add_app_to_white_list, so shouldShowAddToWhiteList
     * returns false from then on. doPositiveClick in this class has no case for 82.
     */
    @TargetApi(23)
    protected boolean requestIgnoreBatteryOptimization() {
        Logger.debug(TAG, "addAppInWhiteListAPI23");

        try {

            AlertDialogFragment alertFragment = AlertDialogFragment.factory.createConfirmDialog(82,
                    R.string.info_title, R.string.set_ignore_buttery_optimization, R.string.btn_ok, R.string.btn_cancel);
            alertFragment.setListener(this);
            alertFragment.show(getSupportFragmentManager(), "alertdialog");
            settings.saveBoolean("show_add_app_to_white_list", false, true);
            return true;
        } catch (Exception e) {
            Logger.debug(TAG, "addAppInWhiteListAPI23 exception " + e.getMessage());
            return false;
        }
    }

    protected boolean isWhiteListAllowed() {
        boolean result = false;
        if (Build.VERSION.SDK_INT >= 23) {
            // On API 23+ this shows the dialog; it returns true once the dialog was shown.
            result = requestIgnoreBatteryOptimization();
        }
        return result;
    }

    protected boolean checkNotificationPermissions() {
        boolean result = false;

        // Returns true when this package is not an enabled notification listener and warning
        // dialog 91 was shown.
        if (!NotificationManagerCompat.getEnabledListenerPackages(this).contains(getPackageName())) {
            Logger.debug(TAG, "activateProfile No notification permissions");
            AlertDialogFragment alertFragment = AlertDialogFragment.factory.createConfirmDialog(91,
                    R.string.warning, R.string.need_notification_settings_desc, R.string.btn_ok, R.string.btn_cancel);
            alertFragment.setListener(this);
            alertFragment.show(getSupportFragmentManager(), "need_notification_permissions_desc_dialog");
            result = true;
        }
        return result;
    }

    protected void showNoPermissionsDialog() {
        String appName = getString(R.string.app_name);
        String messageTemplate = getString(R.string.no_permissions_for_activate_profile);
        // Replaces %s in the template with the app name; -1 is passed for the negative button.
        String message = messageTemplate.replace("%s", appName);

        AlertDialogFragment alertFragment = AlertDialogFragment.factory.createTextConfirmDialog(79,
                R.string.error,
                message, R.string.btn_close, -1);
        alertFragment.setListener(this);
        alertFragment.show(getSupportFragmentManager(), "alertdialog");
    }

    protected void openUnrestrictedDataSettings() {
        Logger.debug(TAG, "openAppInUnrestrictedDataUsageSettings");
        try {
            Intent intent = null;
            intent = new Intent(
                    "android.settings.IGNORE_BACKGROUND_DATA_RESTRICTIONS_SETTINGS", Uri.parse("package:"
                    + getPackageName()));
            // Request code 21 has no branch here. If no activity handles the intent, the
            // onNoSettingsActivity hook runs.
            startActivityForResult(intent, 21);
        } catch (ActivityNotFoundException e) {
            Logger.debug(TAG, "openAppInUnrestrictedDataUsageSettings exception " + e.getMessage());
            onNoSettingsActivity();
        }
    }

    protected void openDataUsageSettings() {
        openUnrestrictedDataSettings();
    }

    /**
     * Hook for devices without the data-restriction settings screen.
     */
    protected void onNoSettingsActivity() {

    }

    protected void openNotificationListenerSettings() {
        Intent intent = new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
        // Opens the notification listener settings under request code 1011.
        startActivityForResult(intent, 1011);
    }


    protected void openBatterySettings() {
        try {
            Intent intent = new Intent();
            intent.setAction("android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS");
            // If no activity handles the intent, the onNoBatteryActivity hook runs instead.
            startActivityForResult(intent, REQUEST_CODE_IGNORE_BUTTERY_OPTIMIZATION);
        } catch (ActivityNotFoundException e) {
            Logger.debug(TAG, "openIgnoreButteryNativeSettiongs exception " + e.getMessage());
            onNoBatteryActivity();
        }
    }

    /**
     * Hook for devices without the battery-optimization settings screen.
     */
    protected void onNoBatteryActivity() {

    }
}
