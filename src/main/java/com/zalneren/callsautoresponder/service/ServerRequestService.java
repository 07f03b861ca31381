/*
 * Queues report, log, login, purchase and install-referrer uploads as background work and posts
 * each one as a form to a server URL. Static enqueue helpers copy the request data into intent
 * extras, set an action string and hand the intent to JobIntentService under one shared job ID.
 * onHandleWork later runs on a worker thread, branches on that action, rebuilds a string map from
 * the extras and posts it through HttpRequestHandler. The application context saved in onCreate is
 * used by most branches. The all-logs branch uploads every stored log row, pauses, broadcasts
 * completion and only then empties the log table.
 */
package com.zalneren.callsautoresponder.service;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.telephony.TelephonyManager;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.billingclient.api.Purchase;
import com.zalneren.callsautoresponder.CallsAutoresponderApplication;
import com.zalneren.callsautoresponder.callreceiver.NotificationHandler;
import com.zalneren.callsautoresponder.db.AppDatabase;
import com.zalneren.callsautoresponder.request.HttpRequestHandler;

import java.util.HashMap;
import java.util.Map;

import app.logging.Logger;

public class ServerRequestService extends JobIntentService {

    /**
     * Action strings select the branch in onHandleWork; an intent with any other action, or none,
     * does nothing there.
     */
    private static final String ACTION_MESSAGE = "message";
    private static final String ACTION_LOG = "log";
    private static final String ACTION_LOGIN_INFO = "login";
    private static final String ACTION_LOG_ALL = "all_logs";
    private static final String ACTION_PURCHASE_INFO = "purchase";
    private static final String ACTION_INSTALL_REF = "install_ref";
    private static final String LOG_URL = "http://server.example/log2.php";
    private static final String REPORT_URL = "http://server.example/report.php";
    private static final String LOGIN_URL = "http://server.example/fblogin.php";
    private static final String PURCHASE_URL = "http://server.example/save_purchase.php";
    private static final String REFERRER_URL = "http://server.example/install_ref.php";
    /**
     * Several extra keys are also used as POST field names, so changing one alters both the intent
     * extra and what the server receives.
     */
    private static final String EXTRA_TYPE = "type";
    private static final String EXTRA_DEVICE_ID = "deviceID";
    private static final String EXTRA_TEXT = "text";
    private static final String EXTRA_LOG = "log";
    private static final String EXTRA_FB_ID = "idfb";
    private static final String EXTRA_CLIENT_ID = "clientid";
    private static final String EXTRA_PURCHASE_AFFILATE_ID = "affilate_id";
    private static final String EXTRA_PURCHASE_ITEM_TYPE = "item_type";
    private static final String EXTRA_PURCHASE_ORDER_ID = "order_id";
    private static final String EXTRA_PURCHASE_PACKAGE = "package_name";
    private static final String EXTRA_PURCHASE_SKU = "sku";
    private static final String EXTRA_PURCHASE_TOKEN = "token";
    private static final String EXTRA_PURCHASE_SIGNATURE = "signature";
    private static final String EXTRA_PURCHASE_TIME = "purchase_time";
    private static final String EXTRA_INVITATION_ID = "invitation_id";

    /**
     * Set to the application context in onCreate, before any work is handled; the handlers use it
     * for HttpRequestHandler, device info and the log query.
     */
    private Context context;

    /**
     * All work for this service is enqueued under job ID 1000, since JobIntentService expects one
     * ID per service class; UpdateService uses a different ID.
     */
    private static void startRequest(Context context, Intent serviceIntent) {
        enqueueWork(context, ServerRequestService.class, 1000, serviceIntent);
    }

    /**
     * Public entry point that only forwards to enqueueMessage, so both names produce the same
     * ACTION_MESSAGE work item.
     */
    public static void startRequest(@NonNull Context context, @NonNull String type, @NonNull String message) {
        enqueueMessage(context, type, message);
    }

    /**
     * Forwards to enqueuePurchase; see there for which Purchase fields are copied.
     */
    public static void sendPurchaseReport(@NonNull Context context, String affilateId, @NonNull Purchase purchase, @NonNull String itemType) {
        enqueuePurchase(context, affilateId, purchase, itemType);
    }

    /**
     * Builds an ACTION_MESSAGE intent carrying only the caller's type and text; the post itself
     * happens later in onHandleWork on a worker thread.
     */
    public static void enqueueMessage(@NonNull Context context, @NonNull String type,@NonNull String message) {
        Intent action = new Intent(context, ServerRequestService.class);
        action.putExtra(EXTRA_TYPE, type);
        action.putExtra(EXTRA_TEXT, message);
        action.setAction(ACTION_MESSAGE);
        startRequest(context, action);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        String action = intent.getAction();
        if (ACTION_MESSAGE.equals(action)) {
            String type = intent.getStringExtra(EXTRA_TYPE);
            String text = intent.getStringExtra(EXTRA_TEXT);
            if (Logger.enabled) Logger.d("ServerRequestService", "server REQ ACTION_MESSAGE : type=" + type + " text=" + text);
            Map<String, String> map = new HashMap<String, String>(3);
            map.put(EXTRA_TYPE, type);
            // deviceInfo is computed when the request is handled, not when it was enqueued.
            map.put("deviceInfo", CallsAutoresponderApplication.getDeviceInfo(context));
            map.put(EXTRA_TEXT, text);
            HttpRequestHandler.getInstance(context).sendPost(REPORT_URL, map, true);
        } else if (ACTION_LOG.equals(action)) {
            sendLog(intent.getStringExtra(EXTRA_DEVICE_ID), intent.getStringExtra(EXTRA_LOG));
        } else if (ACTION_LOG_ALL.equals(action)) {
            // Order matters: every row is posted first, then after a one-second pause the finish
            // broadcast goes out, and the log table is cleared last, so rows are deleted only
            // after the upload loop has ended.
            sendAllLogs(intent.getStringExtra(EXTRA_DEVICE_ID));
            try {
                // An interrupt only shortens the pause; the broadcast and the delete still follow.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                // no operations
            }
            sendFinishBroadcast();
            // sendAllLogs catches its own exceptions, so this delete also runs when the upload
            // loop stopped partway.
            AppDatabase.getInstance(this).logDao().deleteAll();
        } else if (ACTION_LOGIN_INFO.equals(action)) {
            String fbAccountId = intent.getStringExtra(EXTRA_FB_ID);
            String phoneNumber = intent.getStringExtra(EXTRA_CLIENT_ID);
            if (Logger.enabled) Logger.d("ServerRequestService", "server REQ ACTION_LOGIN_INFO : fbAccountId=" + fbAccountId + " phoneNumber=" + phoneNumber);
            Map<String, String> map = new HashMap<String, String>(3);
            map.put("deviceInfo", CallsAutoresponderApplication.getDeviceInfo(context));
            map.put(EXTRA_FB_ID, fbAccountId);
            map.put(EXTRA_CLIENT_ID, phoneNumber);
            HttpRequestHandler.getInstance(context).sendPost(LOGIN_URL, map, false);
        } else if (ACTION_PURCHASE_INFO.equals(action)) {
            String affilateId = intent.getStringExtra(EXTRA_PURCHASE_AFFILATE_ID);
            String itemType = intent.getStringExtra(EXTRA_PURCHASE_ITEM_TYPE);
            String orderId = intent.getStringExtra(EXTRA_PURCHASE_ORDER_ID);
            String packageName = intent.getStringExtra(EXTRA_PURCHASE_PACKAGE);
            String sku = intent.getStringExtra(EXTRA_PURCHASE_SKU);
            String token = intent.getStringExtra(EXTRA_PURCHASE_TOKEN);
            String signature = intent.getStringExtra(EXTRA_PURCHASE_SIGNATURE);
            // A missing time extra reads as 0 and is posted as the text "0"; any other value is
            // posted as its decimal string.
            Long purchaseTime = intent.getLongExtra(EXTRA_PURCHASE_TIME, 0);
            if (Logger.enabled) Logger.d("ServerRequestService", "server REQ ACTION_PURCHASE_INFO : affilateId=" + affilateId + " sku=" + sku);
            Map<String, String> map = new HashMap<>(3);
            map.put(EXTRA_PURCHASE_AFFILATE_ID, affilateId);
            map.put(EXTRA_PURCHASE_ITEM_TYPE, itemType);
            map.put(EXTRA_PURCHASE_ORDER_ID, orderId);
            map.put(EXTRA_PURCHASE_PACKAGE, packageName);
            map.put(EXTRA_PURCHASE_SKU, sku);
            map.put(EXTRA_PURCHASE_TOKEN, token);
            map.put(EXTRA_PURCHASE_SIGNATURE, signature);
            map.put(EXTRA_PURCHASE_TIME, String.valueOf(purchaseTime));
            HttpRequestHandler.getInstance(context).sendPost(PURCHASE_URL, map, true);
        } else if (ACTION_INSTALL_REF.equals(action)) {
            TelephonyManager tm = (TelephonyManager)getBaseContext().getSystemService(TELEPHONY_SERVICE);
            // Without READ_PHONE_STATE granted, the work item ends here and nothing is posted for
            // the referrer.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) return;
            String deviceId = "";
            String invitationId = intent.getStringExtra(EXTRA_INVITATION_ID);
            if (Logger.enabled) Logger.d("ServerRequestService", "server REQ ACTION_INSTALL_REF : deviceId=" + deviceId + " invitationId=" + invitationId);
            Map<String, String> map = new HashMap<String, String>(3);
            map.put(EXTRA_INVITATION_ID, invitationId);
            map.put("package_name", context.getPackageName());
            map.put("device_id", deviceId);
            HttpRequestHandler.getInstance(context).sendPost(REFERRER_URL, map, true);
        }

    }

    /**
     * Posts one log entry synchronously on the worker thread; it serves the single-log action and
     * is called once per row by sendAllLogs.
     */
    private void sendLog(@NonNull String deviceId, @NonNull String log) {
        Map<String, String> map = new HashMap<String, String>(3);
        map.put(EXTRA_DEVICE_ID, deviceId);
        map.put(EXTRA_LOG, log);
        HttpRequestHandler.getInstance(context).sendPost(LOG_URL, map, false);
    }

    /**
     * Queues a single log string for upload under ACTION_LOG, together with the caller's device
     * ID.
     */
    public static void enqueueLog(@NonNull Context context, @NonNull String deviceId,@NonNull String log) {
        Intent action = new Intent(context, ServerRequestService.class);
        action.putExtra(EXTRA_DEVICE_ID, deviceId);
        action.putExtra(EXTRA_LOG, log);
        action.setAction(ACTION_LOG);
        startRequest(context, action);
    }

    /**
     * Sent through LocalBroadcastManager, so only receivers registered with it inside this app's
     * process see the finish action.
     */
    private void sendFinishBroadcast() {
        Intent intent = new Intent("com.zalneren.callsautoresponder.SERVER_REQUEST_FINISH");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Reads every row from the log DAO and posts column 1 of each row as its own request. It also
     * drives an upload notification: shown with the row count, updated while looping and finalised
     * in the finally block.
     */
    private void sendAllLogs(@NonNull String deviceId) {
        NotificationHandler handler = NotificationHandler.getInstance(context);
        Cursor cursor = null;
        try {
            cursor = AppDatabase.getInstance(context).logDao().selectAll();
            if (cursor != null) {
                int cnt = cursor.getCount();
                int iter = 0;
                handler.showLogUploadNotification(cnt);
                while (cursor.moveToNext()) {
                    sendLog(deviceId, cursor.getString(1));
                    // The test uses iter before incrementing it, so progress is reported after
                    // rows 1, 6, 11 and so on: the first row sees 0 % 5 == 0 and reports 1 of cnt,
                    // and the sixth sees 5 and reports 6.
                    if (iter++ % 5 == 0) {
                        handler.updateLogUploadProgress(iter, cnt);
                    }
                }
            }
        } catch (Exception e) {
            // An exception ends the loop at the failing row and is not rethrown; the finally block
            // still updates the notification and closes the cursor.
            String error = "Exception " + e.getMessage();
        } finally {
            handler.updateLogUploadNotification();
            if (cursor != null) cursor.close();
        }
    }

    /**
     * Copies the needed Purchase fields into primitive extras, and only the first SKU from
     * getSkus() is sent. An empty SKU list makes get(0) throw before anything is enqueued, and
     * affilateId is not checked for null.
     */
    public static void enqueuePurchase(@NonNull Context context, String affilateId, @NonNull Purchase purchase,@NonNull String itemType) {
        if (Logger.enabled) Logger.d("ServerRequestService", "sendPurchaseToServer affilateId=" + affilateId + " PurchaseData=" + purchase);
        Intent action = new Intent(context, ServerRequestService.class);
        action.putExtra(EXTRA_PURCHASE_AFFILATE_ID, affilateId);
        action.putExtra(EXTRA_PURCHASE_ITEM_TYPE, itemType);
        action.putExtra(EXTRA_PURCHASE_ORDER_ID, purchase.getOrderId());
        action.putExtra(EXTRA_PURCHASE_PACKAGE, purchase.getPackageName());
        action.putExtra(EXTRA_PURCHASE_SKU, purchase.getSkus().get(0));
        action.putExtra(EXTRA_PURCHASE_TOKEN, purchase.getPurchaseToken());
        action.putExtra(EXTRA_PURCHASE_SIGNATURE, purchase.getSignature());
        action.putExtra(EXTRA_PURCHASE_TIME, purchase.getPurchaseTime());
        action.setAction(ACTION_PURCHASE_INFO);
        startRequest(context, action);
    }

    public static void sendInstallReference(@NonNull Context context, @NonNull String invitationId) {
        if (Logger.enabled) Logger.d("ServerRequestService", "sendInstallReferenceToServer invitationId=" + invitationId);
        // The intent is built without a component; enqueueWork with ServerRequestService.class
        // decides which service receives it.
        Intent action = new Intent();
        action.putExtra(EXTRA_INVITATION_ID, invitationId);
        action.setAction(ACTION_INSTALL_REF);
        startRequest(context, action);
    }


    /**
     * Runs before onHandleWork, so the context field is set by the time work is handled.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }
}
