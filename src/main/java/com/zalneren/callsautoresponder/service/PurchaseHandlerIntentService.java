/*
 * Applies the result of a purchase query to the app's menu, feature flags and keyword billing
 * records, working on a JobIntentService worker. startPurchaseHandling stores a static listener
 * and enqueues the SKU list, and onHandleWork passes that list to handlePurchases. handlePurchases
 * first marks every menu item as not purchased, then marks as purchased the item for each
 * purchased SKU and for the other SKUs in its billing data. Marking a feature updates UiConst and
 * hides its menu entry, and keyword billing rows take their purchased flag from the same list. The
 * listener is called when handling ends and is cleared in onDestroy.
 */
package com.zalneren.callsautoresponder.service;

import android.content.Context;
import android.content.Intent;

import androidx.core.app.JobIntentService;

import com.zalneren.callsautoresponder.data.IaBillingData;
import com.zalneren.callsautoresponder.data.KeywordBillingData;
import com.zalneren.callsautoresponder.data.MenuData;
import com.zalneren.callsautoresponder.data.UiConst;
import com.zalneren.callsautoresponder.db.AppDatabase;
import com.zalneren.callsautoresponder.db.IaBillingTable;
import com.zalneren.callsautoresponder.db.MenuTable;

import app.logging.Logger;

import java.util.ArrayList;
import java.util.List;

public class PurchaseHandlerIntentService extends JobIntentService {

    private static final String TAG = "PurchaseHandlerIntentService";

    private static final String ACTION_HANDLE_PURCHASES = "handlePurchases";

    private Context context;
    /**
     * Static so it lasts from the enqueue call until the work runs; a later start replaces it, and
     * onDestroy clears it.
     */
    private static PurchaseHandlerListener listener;

    public interface PurchaseHandlerListener {
        void onHandlingFinished();
    }

    /**
     * Runs only in keyword mode; every stored keyword billing row is rewritten as purchased when
     * its store SKU is in the list and as not purchased otherwise, so the list must hold all
     * current purchases.
     */
    private void updatePurchasedKeywords(AppDatabase database, String[] purchaseSkuList) {
        if (UiConst.hasKeywords(context)) {

            if (Logger.isDebug) {
                Logger.info(TAG, "--##-- check keywords billing data");
            }
            ArrayList<KeywordBillingData> billingDataList = database.getKeywordsTable().getKeywordBillingData();
            if (billingDataList != null && !billingDataList.isEmpty()) {
                ArrayList<KeywordBillingData> purchasedBillingData = new ArrayList<>();
                for (KeywordBillingData billingData : billingDataList) {
                    boolean purchased = isSkuInList(purchaseSkuList, billingData.getGoogleSku());
                    Logger.info(TAG, billingData.getGoogleSku() + " purchased " + purchased );
                    billingData.setPurchased(purchased);
                    purchasedBillingData.add(billingData);
                }
                database.getKeywordBillingTable().updatePurchases(purchasedBillingData);
            }
        }
    }


    public static void startPurchaseHandling(Context context, String[] purchaseSkuList, PurchaseHandlerListener listener) {
        if (Logger.isDebug) {
            Logger.info(TAG, "handlePurchases skuList");
        }
        PurchaseHandlerIntentService.listener = listener;
        Intent intent = new Intent();
        intent.putExtra("purchaseSkuList", purchaseSkuList);
        intent.setAction(ACTION_HANDLE_PURCHASES);
        // 10099 is the job id passed to JobIntentService, and work enqueued for this service must
        // use the same id each time.
        JobIntentService.enqueueWork(context, PurchaseHandlerIntentService.class, 10099, intent);
    }

    public static void start(Context context, String[] purchaseSkuList, PurchaseHandlerListener listener) {
        startPurchaseHandling(context, purchaseSkuList, listener);
    }

    /**
     * Every item is reset to not purchased first, so a SKU missing from the list loses its feature
     * and the list must be complete; the list must not be null, because its length is read.
     */
    private void handlePurchases(String[] purchaseSkuList) {

        Logger.info(TAG, "handlePurchases " + purchaseSkuList.length);

        AppDatabase dbHelper = AppDatabase.getInstance(context);
        MenuTable menuTable = dbHelper.getMenuTable();
        IaBillingTable iaBillingTable = dbHelper.getIaBillingTable();
        for (MenuData item : menuTable.getAllItems()) {
            updateFeatureAndChildren(menuTable, item, false);
        }

        for (String nextSku : purchaseSkuList) {
            Logger.info(TAG, "nextSku " + nextSku);
            MenuData menuItem = menuTable.getMenuDataBySku(nextSku);
            if (menuItem != null) {
                IaBillingData cartBillingData = iaBillingTable.getBillingDataByFeature(menuItem.getAppFeature());
                String[] alternativeSkuList = cartBillingData.getAppConstsArray();
                // Only features tied to more than one SKU are expanded, and each such SKU is
                // mapped to its feature and then to a menu item.
                if (alternativeSkuList.length > 1) {
                    // a feature with several SKUs: mark the menu item of each of them as purchased too
                    for (String alternativeSku : alternativeSkuList) {
                        MenuData alternativeMenuItem = menuTable.getMenuDataByFeature(iaBillingTable.getFeatureByKey(alternativeSku));
                        if (alternativeMenuItem != null) {
                            updateFeatureAndChildren(menuTable, alternativeMenuItem, true);
                        }
                    }
                }
            }
            // This also runs when no menu item matches the SKU, and updateFeatureAndChildren then
            // ignores the null item.
            updateFeatureAndChildren(menuTable, menuItem, true);
        }

        updatePurchasedKeywords(dbHelper, purchaseSkuList);

        Logger.debug(TAG, "handlePurchases finished.");
    }

    /**
     * An item with sub-items updates only those sub-items and not itself, so a parent with two
     * children makes two updates; an item without sub-items updates itself.
     */
    private void updateFeatureAndChildren(MenuTable database, MenuData item, boolean isPurchased) {
        if (item != null) {
            List<MenuData> subItems = item.getSubItems();
            if (subItems != null && subItems.size() > 0) {
                for (MenuData subitem : subItems) {
                    updateSinglePurchaseInDb(database, subitem.getId(), subitem.getAppFeature(), isPurchased);
                }
            } else {
                updateSinglePurchaseInDb(database, item.getId(), item.getAppFeature(), isPurchased);
            }
        }
    }

    private void updateSinglePurchaseInDb(MenuTable menuTable, int id, String appFeature, boolean isPurchased) {
        Logger.info(TAG, "updateSinglePurshaseInDbAndConstants id=" + id + " appFeature=" + appFeature + " purshased=" + isPurchased);
        UiConst.updateFeatures(context, appFeature, isPurchased);
        // A purchased feature hides its menu entry, and an unpurchased one shows it.
        menuTable.setMenuVisible(id, !isPurchased);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        final String action = intent.getAction();
        if (Logger.isDebug) {
            Logger.info(TAG, "onHandleIntent action=" + action);
        }
        if (ACTION_HANDLE_PURCHASES.equals(action)) {
            String[] purchaseSkuList = intent.getStringArrayExtra("purchaseSkuList");
            handlePurchases(purchaseSkuList);
            if (listener != null) {
                listener.onHandlingFinished();
            }
        }
    }

    /**
     * Compares exactly and case-sensitively, and a null list counts as no match.
     */
    protected boolean isSkuInList(String[] skuList, final String sku) {
        if (skuList == null) {
            return false;
        }
        boolean isSkuInList = false;
        for (String tempSku : skuList) {
            if (tempSku.equals(sku)) {
                isSkuInList = true;
                break;
            }
        }
        return isSkuInList;
    }


    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }

    @Override
    public void onDestroy() {
        context = null;
        listener = null;
        super.onDestroy();
    }
}
