/*
 * Maps Play Billing purchases and owned SKUs onto the app's local state, and shows the dialogs
 * that end a purchase flow. markPurchaseOwned carries the state path. It first looks a SKU up
 * among the menu table's special items, turning on their features and hiding their menu entries.
 * Then, when keywords exist, it looks the SKU up in the keyword billing table and marks the
 * matching billing row owned. The dialog helpers only build fragments, pass the optional
 * StatusListener through for button clicks, and show them on the given FragmentManager. The class
 * holds no state, so any instance serves.
 */
package com.zalneren.callsautoresponder.billing

import android.content.Context
import androidx.fragment.app.FragmentManager
import com.zalneren.callsautoresponder.R
import com.android.billingclient.api.Purchase
import app.logging.Logger
import com.zalneren.callsautoresponder.data.KeywordBillingData
import com.zalneren.callsautoresponder.data.MenuData
import com.zalneren.callsautoresponder.data.UiConst
import com.zalneren.callsautoresponder.db.AppDatabase
import com.zalneren.callsautoresponder.db.MenuTable
import com.zalneren.callsautoresponder.screen.dialog.AlertDialogFragment
import com.zalneren.callsautoresponder.screen.dialog.HelpPurchaseDialog
import com.zalneren.callsautoresponder.screen.status.StatusListener

class BillingUtils {



    /**
     * Returns the first SKU of each purchase, index for index, so two purchases give a two-element
     * array. A null list gives an empty array, not null.
     */
    fun getSkus(purchases: List<Purchase>?): Array<String?> {
        return if (purchases == null)
            arrayOfNulls(0)
        else {
            val skus = arrayOfNulls<String?>(purchases.size)
            for (i in purchases.indices) {
                skus[i] = purchases[i].skus[0]
            }
            skus
        }
    }

    /**
     * Both lookups run on every call, so one SKU can update a menu item and a keyword billing row.
     * When neither matches, nothing changes.
     */
    fun markPurchaseOwned(context: Context, skuId: String) {
        Logger.e("BillingUtils", "setPurshaseOwened $skuId")
        val dbHandler = AppDatabase.getInstance(context)
        val table = dbHandler.menuTbl
        val inapp = findMenuDataBySku(table.specialMenuItems, skuId)

        if (inapp != null) {
            val subItems = inapp.subItems
            // An item with sub-items is unlocked through each child while the parent itself is
            // left untouched. An item without children is updated alone.
            if (subItems != null && subItems.size > 0) {
                for (subMenuBilling in subItems) {
                    updatePurchaseState(context, table, subMenuBilling, true)
                }
            } else {
                updatePurchaseState(context, table, inapp, true)
            }
        }

        // Keyword rows are matched on googleSku but marked owned by their billingId.
        if (UiConst.hasKeywords(context)) {
            Logger.e("BillingUtils", "--##-- check keywords billing data")
            val keywordTable = dbHandler.keywordIaBillingTbl
            val keywordData = findKeywordBilling(keywordTable.billingDataWithSku, skuId)
            if (keywordData != null) {
                val id = keywordData.billingId
                val billingTable = dbHandler.billingTbl
                billingTable.markOwned(id)
            }
        }
    }

    /**
     * Linear scan returning the first item whose sku equals the given one, so with duplicates the
     * earliest wins. A null list or null sku yields null.
     */
    private fun findMenuDataBySku(list: ArrayList<MenuData>?, sku: String?): MenuData? {
        list?.let {
            if (sku != null)
                for (data in it) {
                    if (sku == data.sku)
                        return data
                }
        }
        return null
    }

    /**
     * Switches the item's app feature to the given state and sets menu visibility to the opposite,
     * so a purchased item disappears from the menu.
     */
    private fun updatePurchaseState(context: Context, table: MenuTable, item: MenuData, purshesed: Boolean) {
        Logger.e("BillingUtils", "updateSinglePurshaseInDbAndConstants menuData=$item purshased=$purshesed")
        UiConst.updateFeatures(context, item.appFeature, purshesed)
        table.setMenuVisible(item.id, !purshesed)
    }

    fun showFinishInAppBillingDialog(context: Context, listener: StatusListener?, fragmentManager: FragmentManager, appFeature: String, isSucess: Boolean) {
        Logger.e("BillingUtils", "showFinishInAppBillingDialog appFeature=$appFeature isSucess=$isSucess")
        val titleId = if (isSucess) R.string.info_title else R.string.warning
        // The message is chosen from both the feature and the outcome, while the title switches
        // between info and warning on the same flag.
        val resId = UiConst.isBllingProperty(appFeature, isSucess)
        val alertDialog = AlertDialogFragment.factory.createWithResIds(33, titleId, resId, R.string.btn_ok)

        alertDialog.setListener(listener)
        alertDialog.show(fragmentManager, "alertdialog")
    }

    fun showHelpPurchaseDialog(fragmentManager: FragmentManager, appFeature: String, errorCode: Int, errorMessage: String?) {
        Logger.e("BillingUtils", "showHelpPurchaseDialog appFeature=$appFeature")
        val dialog = HelpPurchaseDialog.newInstance(appFeature, errorCode, errorMessage)
        dialog.show(fragmentManager, "help_purshase_dialog")
    }

    fun showOnlyOwnedDialog(context: Context, fragmentManager: FragmentManager, listener: StatusListener?) {
        Logger.e("BillingUtils", "showOnlyOwenedDialog")
        val dialog = AlertDialogFragment.factory.createWithResIds(88, R.string.info_title,
                R.string.inapp_only_owened, R.string.btn_ok)

        dialog.setListener(listener)
        dialog.show(fragmentManager, "billing_owened_alertdialog")
    }

    /**
     * Same first-match scan as findMenuDataBySku, keyed on googleSku. A null list or null sku
     * gives null.
     */
    private fun findKeywordBilling(list: ArrayList<KeywordBillingData>?, sku: String?): KeywordBillingData? {
        list?.let {
            if (sku != null)
                for (item in it) {
                    if (sku == item.googleSku)
                        return item
                }
        }
        return null
    }
}
