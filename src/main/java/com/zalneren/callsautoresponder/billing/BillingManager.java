/*
 * Keeps one shared connection to Google Play Billing, loads owned purchases and product details,
 * and reports results to a single BillingEventListener. Building an instance starts the
 * connection. On success it notifies the listener if one is set, queries INAPP and SUBS purchases,
 * then loads SKU details for the INAPP and SUBS lists that the app database supplies. Both queried
 * purchases and purchase-flow results pass through onPurchasesUpdated, which checks, acknowledges
 * and collects them in the shared purchases list. setup must supply an Activity before purchase
 * flows or database steps run, because those use the activity field.
 */
package com.zalneren.callsautoresponder.billing;

import android.app.Activity;
import android.content.Context;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import app.logging.Logger;
import com.zalneren.callsautoresponder.data.SettingsHandler;
import com.zalneren.callsautoresponder.data.UiConst;
import com.zalneren.callsautoresponder.db.AppDatabase;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Handles all the interactions with Play Store (via Billing library), maintains connection to it through BillingClient
 * and caches temporary states/data if needed
 */
public class BillingManager implements PurchasesUpdatedListener {

    /**
     * Shared manager returned by getInstance; it is rebuilt whenever its billingClient is null,
     * for example after destroy.
     */
    private static BillingManager instance = null;
    private static final String tag = "BillingManager";

    static {
        // Runs once when the class is first loaded, before any instance is built.
        UiConst.getPublicKey();
    }

    private BillingClient billingClient;
    /**
     * Set true only by an OK setup result and false on disconnect; whenConnected reads it to
     * choose between running work now and reconnecting first.
     */
    private boolean connected;
    /**
     * Null until initialize runs; database lookups and launchBillingFlow both read it.
     */
    private Activity activity;
    /**
     * Holds the response code of the latest non-null setup result, including failures.
     */
    private int setupResponseCode;
    /**
     * Purchases that passed isPurchaseValid and are in PURCHASED state; handleQueryResult clears
     * it before replaying a full query, while purchase-flow results are appended.
     */
    private final List<Purchase> purchases = new ArrayList<>();
    /**
     * Keyed by SKU id; querySkuDetails replaces all entries of one SKU type together.
     */
    private final HashMap<String, SkuDetails> skuDetailsMap = new HashMap<>();
    private BillingEventListener listener;
    /**
     * SKU of the purchase flow in progress, used to report ITEM_ALREADY_OWNED; cleared at the end
     * of every onPurchasesUpdated call and when the detail query in launchPurchaseFlow fails.
     */
    private String pendingSku = null;
    /**
     * True from launchPurchaseFlow until the next queryPurchases; it lets onPurchasesUpdated
     * re-query when an OK result arrives with a null list.
     */
    private boolean purchaseFlowPending = false;

    /**
     * Synchronized so concurrent callers get the same instance; context is used only when a new
     * instance must be built, and building one starts a new connection.
     */
    public static synchronized BillingManager getInstance(Context context) {
        if (instance == null || !instance.isClientReady()) {
            instance = new BillingManager(context);
        }
        Logger.logVerbose(tag, "getInstance "+instance);
        return instance;
    }


    /**
     * Runs only when UiConst.hasKeywords is true. If any given purchase has the intro SKU as its
     * first SKU, that product row is deactivated. Otherwise the row is reactivated while
     * install_time plus one week is still in the future. With install_time missing, the default 0
     * gives 0 + 604800000, which is long past, so nothing is reactivated.
     */
    private void updateTrialPurchaseState(List<Purchase> purchases) {
        if(!UiConst.hasKeywords(activity))return;
        try {
            boolean hasTrialPurchase = false;
            for(Purchase p : purchases){
                if("keywordmarketingautoresponder.12month.unlimited.intro.v2".equals(p.getSkus().get(0))){
                    AppDatabase.getInstance(activity).getKeywordProductsTable().setActiveBySku("keywordmarketingautoresponder.12month.unlimited.intro.v2", false);
                    hasTrialPurchase = true;
                }
            }
            Logger.logVerbose(tag, "setSuperSalePurchasedActiveState hasTrialPurchase="+hasTrialPurchase);
            // The trial offer stays active for one week after installation
            if(!hasTrialPurchase && SettingsHandler.getInstance(activity).getLong("install_time", 0L) + 604800000L > System.currentTimeMillis()){
                AppDatabase.getInstance(activity).getKeywordProductsTable().setActiveBySku("keywordmarketingautoresponder.12month.unlimited.intro.v2", true);
            }
        } catch (Exception e){
            // Any failure is only logged, and database changes already made stay in place.
            Logger.logException(tag, "isValidFamiliarPurchase exception="+e.getMessage(), e);
        }
    }

    /**
     * Ends and drops the client only when it is ready, so the next getInstance call builds a fresh
     * manager; a client that is not ready is kept.
     */
    public void destroy(){
        Logger.logVerbose(tag, "Destroying the manager.");
        if(billingClient!=null && billingClient.isReady()){
            billingClient.endConnection();
            billingClient = null;
        }
    }

    /**
     * Returns null for a SKU not yet loaded, i.e. before initSkuDetails has finished for its type
     * or when that query failed.
     */
    public SkuDetails getSkuDetails(String sku){
        Logger.logVerbose(tag, "getDetailsBySku sku="+sku+" details="+skuDetailsMap.get(sku));
        Logger.logVerbose(tag, "getDetailsBySku map "+skuDetailsMap+" size="+skuDetailsMap.size());
        return skuDetailsMap.get(sku);
    }

    public interface Callback {
        void onFinished();
    }

    /**
     * Private so getInstance controls creation. Pending purchases are enabled on the client, and
     * this manager is registered as its purchase listener.
     */
    private BillingManager(Context context) {
        Logger.logVerbose(tag, "Creating Billing client.");
        billingClient = BillingClient.newBuilder(context).enablePendingPurchases().setListener(this).build();
        Logger.logVerbose(tag, "Starting setup. mBillingClient="+ billingClient);
        if(billingClient==null){
            Logger.logVerbose(tag, "Billing client NULL -> return.");
            return;
        }
        // Fixes the startup order: setup callback, then purchases, then SKU details, so the
        // details are requested only after the owned purchases are known.
        startServiceConnection(new Runnable() {
            @Override
            public void run() {
                if(listener!=null){
                    listener.onBillingSetupFinished();
                }
                Logger.logVerbose(tag, "Setup successful. Querying inventory.");
                queryPurchases(new Callback() {
                    @Override
                    public void onFinished() {
                        initSkuDetails();
                    }
                });
            }
        });
    }

    /**
     * executeOnSuccess runs only for an OK result. Exceptions it throws are logged and swallowed
     * so that setupResponseCode is still recorded. whenConnected also calls this to reconnect.
     */
    public void startServiceConnection(final Runnable executeOnSuccess) {
        Logger.logVerbose(tag, "startServiceConnection");
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                Logger.logVerbose(tag, "Setup finished. BillingResult: " + billingResult);
                if (billingResult != null && billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    connected = true;
                    if (executeOnSuccess != null) {
                        try {
                            executeOnSuccess.run();
                        } catch (Exception e) {
                            Logger.logDebug(tag, "onBillingSetupFinished executeOnSuccess.run Exception "+e.getMessage());
                        }
                    }
                }
                if (billingResult != null) {
                    setupResponseCode = billingResult.getResponseCode();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // Only marks the state and informs the listener; the next whenConnected call
                // reconnects.
                connected = false;
                Logger.logVerbose(tag, "onBillingServiceDisconnected");
                if (listener != null) listener.onBillingDisconnected();
            }
        });
    }

    /**
     * Asks the client directly, so the client must be connected; queryPurchases calls this inside
     * whenConnected.
     */
    public boolean areSubscriptionsSupported() {
        BillingResult billingResult = billingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS);
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            Logger.logError(tag, "areSubscriptionsSupported() got an error response: " + billingResult.getResponseCode());
        }
        return billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK;
    }

    /**
     * Uses the keyword products table when UiConst.hasKeywords is true, otherwise the products
     * table. On an exception the lists keep whatever was added before it, possibly nothing.
     */
    private void fillSkuLists(List<String> skuInAppList, List<String> skuSubsList) {
        try {
            if (UiConst.hasKeywords(activity)) {
                AppDatabase.getInstance(activity).getKeywordProductsTable().fillSkuLists(skuInAppList, skuSubsList);
            } else {
                AppDatabase.getInstance(activity).getProductsTable().fillSkuLists(skuInAppList, skuSubsList);
            }
        }catch (Exception e){
            Logger.logDebug(tag, "fillSkuByTypesLists exception "+e.getMessage());
        }
    }

    /**
     * Queries INAPP details, then SUBS details in the first callback, then tells the listener. An
     * empty list skips straight to its callback. If the client is null, querySkuDetails returns
     * without a callback, so later steps and the listener call do not run.
     */
    public void initSkuDetails() {
        final List<String> skuInAppList = new ArrayList<>();
        final List<String> skuSubsList = new ArrayList<>();
        fillSkuLists(skuInAppList, skuSubsList);
        Logger.logVerbose(tag, "initSkuDetails skuInAppList="+skuInAppList+" skuSubsList="+skuSubsList);
        querySkuDetails(skuInAppList, BillingClient.SkuType.INAPP,
                new Callback() {
                    @Override
                    public void onFinished() {
                        querySkuDetails(skuSubsList, BillingClient.SkuType.SUBS,
                        new Callback() {
                            @Override
                            public void onFinished() {
                                if(listener!=null){
                                    listener.onBillingSkuDetailsReceived();
                                }
                            }
                        });
                    }
                });
    }

    /**
     * Same as the two-argument launchPurchaseFlow; both pass null for oldSkus.
     */
    public void initiatePurchaseFlow(String skuId, final String billingType){
        launchPurchaseFlow(skuId, null, billingType);
    }

    public void launchPurchaseFlow(String skuId, String billingType) {
        launchPurchaseFlow(skuId, null, billingType);
    }

    /**
     * Must be called with a live Activity before purchases are launched, because both billing and
     * database calls read the activity field.
     */
    public void setup(Activity activity, BillingEventListener listener) {
        initialize(activity, listener);
    }

    /**
     * Re-queries purchases; onFinished runs only once the query has run on a connected client.
     */
    public void refreshPurchases(Callback onFinished) {
        queryPurchases(onFinished);
    }

    /**
     * Re-fetches details for this one SKU instead of reading skuDetailsMap, then launches billing
     * with the first result. The outcome arrives later in onPurchasesUpdated. A non-OK detail
     * response clears pendingSku and reports onPurchaseError. An OK but empty response launches
     * nothing and calls no listener.
     */
    public void launchPurchaseFlow(final String skuId, ArrayList<String> oldSkus, String billingType) {
        Logger.logVerbose(tag, "initiatePurchaseFlow skuId="+skuId+" billingType="+billingType);
        purchaseFlowPending = true;
        pendingSku = skuId;
        List<String> skuList = new ArrayList<>();
        skuList.add(skuId);
        SkuDetailsParams.Builder inAppSkuDetailsQueryParamsBuilder = SkuDetailsParams.newBuilder();
        inAppSkuDetailsQueryParamsBuilder.setSkusList(skuList).setType(billingType);
        billingClient.querySkuDetailsAsync(inAppSkuDetailsQueryParamsBuilder.build(), new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                Logger.logVerbose(tag, "onSkuDetailsResponse billingResult="+billingResult.getResponseCode()+" "+billingResult.getDebugMessage()+" skuDetailsList="+skuDetailsList);
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && skuDetailsList != null && skuDetailsList.size() > 0) {
                    SkuDetails skuDetails = skuDetailsList.get(0);
                    BillingFlowParams purchaseParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build();
                    // Reads the activity field, so initialize must have been called first.
                    BillingResult launchBillingResult = billingClient.launchBillingFlow(activity, purchaseParams);
                    Logger.logVerbose(tag, "launchBillingResult="+launchBillingResult);
                }
                if(billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK){
                    pendingSku = null;
                    if(listener!=null){
                        listener.onPurchaseError(skuId, billingResult.getResponseCode(), billingResult.getDebugMessage());
                    }
                }
            }
        });
    }

    /**
     * Skips purchases that fail isPurchaseValid. For PURCHASED ones it sends an acknowledgement if
     * needed, as Play Billing requires, and adds them to the list; the acknowledgement result is
     * only logged. PENDING purchases are neither acknowledged nor stored.
     */
    private void processPurchase(Purchase p){
        if(!isPurchaseValid(p)){
            Logger.logWarning(tag, "Got not valid familiar purchase: " + p + ". Skipping...");
            return;
        }
        Logger.logVerbose(tag, "Got a verified purchase: " + p);
        if(p.getPurchaseState() == Purchase.PurchaseState.PURCHASED){
            if (!p.isAcknowledged()) {
                AcknowledgePurchaseParams acknowledgePurchaseParams =
                        AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(p.getPurchaseToken())
                                .build();
                billingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
                    @Override
                    public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                        Logger.logVerbose(tag, "onAcknowledgePurchaseResponse billingResult="+billingResult);
                    }
                });
            }
            purchases.add(p);
        }
    }

    /**
     * Synchronized because it runs from async billing callbacks; a later entry with the same SKU
     * overwrites an earlier one.
     */
    public synchronized void putSkuDetails(List<SkuDetails> skuDetailsList) {
        for(int i = 0; i< skuDetailsList.size(); i++){
            SkuDetails skuDetails = skuDetailsList.get(i);
            skuDetailsMap.put(skuDetails.getSku(), skuDetails);
        }
    }

    /**
     * Collects the keys first and removes them afterwards, because removing from the map while
     * iterating its values view would throw ConcurrentModificationException.
     */
    public synchronized void removeSkuDetailsByType(String type) {
        // Step 1: Collect keys to remove
        List<String> keysToRemove = new ArrayList<>();
        for (SkuDetails details : skuDetailsMap.values()) {
            if(details.getType().equals(type)){
                keysToRemove.add(details.getSku());
            }
        }

        // Step 2: Remove collected keys
        for (String key : keysToRemove) {
            skuDetailsMap.remove(key);
        }
    }

    /**
     * Called both by the billing client after a purchase flow and by handleQueryResult with a
     * synthetic OK result. On OK the listener gets the accumulated purchases field, not just this
     * batch, and the trial state is updated from this batch only.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases1) {
        int resultCode = billingResult.getResponseCode();
        Logger.logWarning(tag, "onPurchasesUpdated resultCode=" + resultCode +" purchases="+purchases1);
        Logger.logWarning(tag, "onPurchasesUpdated mPurchases=" + purchases);
        if (resultCode == BillingClient.BillingResponseCode.OK) {
            if (purchases1 != null) {
                for (Purchase p : purchases1) {
                    processPurchase(p);
                }
                updateTrialPurchaseState(purchases1);
            } else if (purchaseFlowPending) {
                // When purchase finished we should query inventory and check what we purchased
                queryPurchases(null);
            }
            if(listener!=null)listener.onPurchasesUpdated(purchases);
        } else if (resultCode == BillingClient.BillingResponseCode.USER_CANCELED) {
            Logger.logWarning(tag, "onPurchasesUpdated() - user cancelled the purchase flow - skipping");
            if(listener!=null)listener.onPurchaseCanceled(resultCode, billingResult.getDebugMessage());
        } else if (resultCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            Logger.logWarning(tag, "onPurchasesUpdated() - item "+pendingSku+" already owned");
            if(pendingSku!=null){
                if(listener!=null)listener.onPurchaseOwned(pendingSku);
            }
        } else {
            Logger.logError(tag, "onPurchasesUpdated() got unknown resultCode: " + resultCode);
            if(listener!=null)listener.onPurchaseCanceled(resultCode, billingResult.getDebugMessage());
        }
        // Cleared for every result code, so an ALREADY_OWNED report applies only to the flow just
        // finished.
        pendingSku = null;
    }

    /**
     * Replaces the cached entries of billingType only when the response is OK and non-empty, so a
     * failed or empty reply keeps the older details. onFinished still runs after any non-null
     * result, which lets initSkuDetails move on to the next type.
     */
    private void querySkuDetails(final List<String> skuList, final String billingType, final Callback onFinished) {
        if(skuList==null || skuList.isEmpty()){
            if(onFinished!=null)onFinished.onFinished();
            return;
        }
        SkuDetailsParams.Builder skuDetailsParamsBuilder = SkuDetailsParams.newBuilder();
        skuDetailsParamsBuilder.setSkusList(skuList).setType(billingType);
        if(billingClient==null){
            Logger.logVerbose(tag, "initSkuDetails return. mBillingClient is NULL");
            return;
        }
        billingClient.querySkuDetailsAsync(skuDetailsParamsBuilder.build(), new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                if(billingResult==null){
                    return;
                }
                Logger.logVerbose(tag, "onSkuDetailsResponse billingResult="+billingResult.getResponseCode()+" "+billingResult.getDebugMessage()+" skuDetailsList="+skuDetailsList);
                if(billingResult.getResponseCode()==BillingClient.BillingResponseCode.OK && skuDetailsList!=null && skuDetailsList.size()>0){
                    removeSkuDetailsByType(billingType);
                    putSkuDetails(skuDetailsList);
                }
                if (onFinished != null)onFinished.onFinished();
                Logger.logVerbose(tag, "onSkuDetailsResponse fill map "+skuDetailsMap);
            }
        });
    }

    /**
     * If the connection was already made before this listener was attached, fires
     * onBillingSetupFinished right away, because the earlier callback could not have reached it.
     */
    public void initialize(Activity activity, BillingEventListener listener) {
        Logger.logVerbose(tag, "setActivityAndListener activity="+activity.getClass().getSimpleName());
        this.activity = activity;
        this.listener = listener;
        if(instance.isClientReady() && connected){
            if(this.listener!=null){
                this.listener.onBillingSetupFinished();
            }
        }
    }

    /**
     * Clears purchaseFlowPending, then runs once connected. It queries INAPP and, when supported,
     * SUBS purchases, and merges OK subscription results into the INAPP list. handleQueryResult
     * then replays the merged list through onPurchasesUpdated, and onFinished runs afterwards. If
     * the connection fails, neither runs.
     */
    public void queryPurchases(final Callback onFinished) {
        Logger.logWarning(tag, " -- queryPurchases start");
        purchaseFlowPending = false;
        whenConnected(new Runnable() {
            @Override
            public void run() {
                long startTime = System.currentTimeMillis();
                Purchase.PurchasesResult purchasesResult = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
                Logger.logWarning(tag, "Querying purchases elapsed time: " + (System.currentTimeMillis() - startTime) + "ms");
                if (areSubscriptionsSupported()) {
                    Purchase.PurchasesResult subscriptionResult = billingClient.queryPurchases(BillingClient.SkuType.SUBS);
                    if (subscriptionResult != null && subscriptionResult.getPurchasesList() != null) {
                        Logger.logWarning(tag, "Querying purchases and subscriptions elapsed time: " + (System.currentTimeMillis() - startTime) + "ms");
                        Logger.logWarning(tag, "Querying subscriptions result code: " + subscriptionResult.getResponseCode() + " res: " + subscriptionResult.getPurchasesList().size());
                        if (subscriptionResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            purchasesResult.getPurchasesList().addAll(subscriptionResult.getPurchasesList());
                        } else {
                            Logger.logDebug(tag, "Got an error response trying to query subscription purchases");
                        }
                    }
                } else if (purchasesResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    Logger.logWarning(tag, "Skipped subscription purchases query since they are not supported");
                } else {
                    Logger.logError(tag, "queryPurchases() got an error response code: " + purchasesResult.getResponseCode());
                }
                // Runs even after an INAPP error; handleQueryResult itself stops on a non-OK
                // result.
                handleQueryResult(purchasesResult);
                if(onFinished!=null)onFinished.onFinished();
                Logger.logWarning(tag, " -- queryPurchases end");
            }
        });
    }

    /**
     * Only checks that a client object exists, not that it is connected; getInstance uses it to
     * decide whether to rebuild.
     */
    private boolean isClientReady(){
        return billingClient!=null;
    }

    /**
     * Only the SKU "keywordmarketingautoresponder.get.familar" expires: it stays valid while
     * purchaseTime + 2678400000 ms is not earlier than now. Once expired, product row id 2 is
     * deactivated and false is returned. If the first SKU is any other SKU, or an exception
     * occurs, the purchase is treated as valid.
     */
    private boolean isPurchaseValid(Purchase purchase){
        try {
            if (purchase.getSkus().get(0).equals("keywordmarketingautoresponder.get.familar")) {
                long purchaseTime = purchase.getPurchaseTime();
                long endPurchasedTime = purchaseTime + 2678400000L;
                long now = System.currentTimeMillis();
                Logger.logVerbose(tag, "isValidPurchase FAMILIAR_SKU purchaseTime="
                        + new Date(purchaseTime).toString()
                        + " endPurchasedTime=" + new Date(endPurchasedTime).toString()
                        + " now=" + new Date(now).toString()
                );
                if (endPurchasedTime < now) {
                    Logger.logVerbose(tag, "isValidPurchase FAMILIAR_SKU FALSE");
                    AppDatabase.getInstance(activity).getKeywordProductsTable().setActiveById(2, false);
                    return false;
                }
            }
        }catch (Exception e){
            Logger.logException(tag, "isValidFamiliarPurchase exception="+e.getMessage(), e);
        }
        Logger.logVerbose(tag, "isValidPurchase TRUE");
        return true;
    }

    /**
     * Clears the purchases list before replaying so it mirrors this query; on any bad input the
     * list is left unchanged.
     */
    private void handleQueryResult(Purchase.PurchasesResult purchasesResult){
        if (billingClient == null || purchasesResult == null || purchasesResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            Logger.logError(tag, "Billing client was null or result code (" + purchasesResult.getResponseCode() + ") was bad - quitting");
            return;
        }
        Logger.logVerbose(tag,"Query inventory was successful. mPurchases.clear and update");
        purchases.clear();
        onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build(), purchasesResult.getPurchasesList());
    }

    /**
     * Callbacks of a single listener set through setup; onBillingDisconnected and
     * onBillingSkuDetailsReceived have empty defaults, so implementations may skip them.
     */
    public interface BillingEventListener {
        void onBillingSetupFinished();
        default void onBillingDisconnected() {}
        default void onBillingSkuDetailsReceived() {}
        void onPurchaseCanceled(int code, String message);
        void onPurchaseOwned(String sku);
        void onPurchaseError(String sku, int code, String message);
        void onPurchasesUpdated(List<Purchase> purchases);
    }

    /**
     * Runs the work at once when connected; otherwise starts a new connection and runs it only
     * after an OK setup result, so on failure it never runs.
     */
    private void whenConnected(Runnable getInventoryRunnable){
        if(connected){
            getInventoryRunnable.run();
        }else{
            startServiceConnection(getInventoryRunnable);
        }
    }
}
