/*
 * Abstract base for screens that buy keyword subscriptions: it installs PurchaseCallbacks as the
 * billing listener and tells subclasses about changes through onPurchaseUpdated on the UI thread.
 * runInAppBilling first stores the KeywordBillingData as the listener's pending purchase, then
 * launches the purchase flow for its Google SKU. On a purchase update with pending data and
 * affiliate support, the matching purchase is reported as a subscription, a finish dialog is shown
 * and the pending data is cleared. initContent must run first so that the billing manager exists.
 */
package com.zalneren.callsautoresponder.screen;

import android.os.Bundle;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.zalneren.callsautoresponder.data.KeywordBillingData;
import com.zalneren.callsautoresponder.data.UiConst;
import app.logging.Logger;

import java.util.List;

public abstract class KeywordBillingActivity extends BaseActivity {

    @Override
    protected BillingListener createBillingListener() {
        return new PurchaseCallbacks();
    }

    /**
     * Subclasses refresh their views here; this class only ever calls it through runOnUiThread.
     */
    protected abstract void onPurchaseUpdated();

    protected class PurchaseCallbacks extends BillingListener {

        /**
         * Set by setPendingPurchase; cleared only after an update handled with affiliate support,
         * and otherwise kept.
         */
        KeywordBillingData billingData;

        /**
         * Update UI to reflect model
         */
        @Override
        public void onPurchasesUpdated(List<Purchase> purchases) {
            Logger.log("KeywordBillingActivity", "onPurchasesUpdated _billingData=" + billingData + " " + purchases);
            super.onPurchasesUpdated(purchases);
            // Without pending data or affiliate support, the update only reaches the superclass
            // handler and onPurchaseUpdated.
            if ((billingData != null) && (UiConst.isSupportAffiliate(context))) {
                Purchase purchase = findPurchase(purchases, billingData.getGoogleSku());
                if (purchase != null) {
                    sendPurchaseReportToServer(purchase, BillingClient.SkuType.SUBS);
                }
                // The finish dialog is shown even when no matching purchase was found in the list.
                showFinishInAppBillingDialog(billingData.getGoogleSku(), true);
                billingData = null;
            }
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    onPurchaseUpdated();
                }
            });
        }

        @Override
        public void onPurchaseOwned(String sku) {
            Logger.log("KeywordBillingActivity", "onPurchaseOwened");
            super.onPurchaseOwned(sku);
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    onPurchaseUpdated();
                }
            });
        }

        /**
         * Called when an in-app purchase attempt did not result in a complete purchase.
         */
        @Override
        public void onPurchaseError(String sku, int errorCode, String errorDescription) {
            Logger.log("KeywordBillingActivity", "onPurchaseError errorCode=" + errorCode + " errorMessage=" + errorDescription);
            // Tracks the failure with the SKU, error code and description, then shows the purchase
            // help dialog with the same values.
            sendTrackEvent("inapp_billing", sku, "error " + errorCode + " " + errorDescription);
            purchaseUtil.showHelpPurchaseDialog(getSupportFragmentManager(),
                    sku, errorCode, errorDescription);
        }

        /**
         * Called when the user cancels the purchase flow.
         */
        @Override
        public void onPurchaseCanceled(int errorCode, String errorDescription) {
            Logger.log("KeywordBillingActivity", "onPurchaseCanceled");
            // Falls back to an empty SKU when nothing is pending. pendingPurchase is set to null,
            // but billingData is kept.
            purchaseUtil.showHelpPurchaseDialog(getSupportFragmentManager(),
                    billingData == null ? "" : billingData.getGoogleSku(),
                    errorCode, errorDescription);
            pendingPurchase = null;
        }

        @Override
        public void setPendingPurchase(Object object) {
            // The object must be a non-null KeywordBillingData: another type fails the cast, and
            // null fails at toString.
            this.billingData = (KeywordBillingData)object;
            Logger.log("KeywordBillingActivity", "setBillingData " + this.billingData.toString());
        }
    }

    @Override
    protected boolean initContent(Bundle savedInstanceState) {
        Logger.log("KeywordBillingActivity", "initialization");
        // The billing manager is set up here, before any call to runInAppBilling uses it.
        initBillingManager();
        return false;
    }

    public void runInAppBilling(KeywordBillingData billingData, String orderID) {
        // A null request is ignored, so the cast in setPendingPurchase never sees null from this
        // path.
        if (billingData == null) {
            if (Logger.DEBUG) {
                Logger.log("KeywordBillingActivity", "runInAppBilling billingData is NULL");
            }
            return;
        }

        if (Logger.DEBUG) {
            Logger.log("KeywordBillingActivity", "Launching purchase: " + billingData.toString());
        }
        // The pending data is stored before the flow starts, so that the purchase callbacks can
        // find the SKU.
        billingListener.setPendingPurchase(billingData);
        billingManager.launchPurchaseFlow(billingData.getGoogleSku(), orderID);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();

    }
}
