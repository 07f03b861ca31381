/*
 * Lists the active keyword billing options and reacts to Play Billing events for them.
 * onViewCreated registers an inner BillingListener with the shared BillingManager, then fills a
 * RecyclerView adapter from the database's active keyword rows, handing it the same manager and
 * listener. The listener keeps the keyword being bought in pendingKeyword, filled through
 * setBillingData, so that success and help dialogs can name its SKU. Owned SKUs are recorded
 * through BillingUtils, and purchased SKUs are passed on to PurchaseHandlerIntentService.
 */
package com.zalneren.callsautoresponder.screen

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.zalneren.callsautoresponder.R
import app.res.ViewIds
import app.logging.Logger
import com.android.billingclient.api.Purchase
import com.zalneren.callsautoresponder.billing.BillingManager
import com.zalneren.callsautoresponder.billing.BillingUtils
import com.zalneren.callsautoresponder.data.KeywordBillingData
import com.zalneren.callsautoresponder.data.UiUtils
import com.zalneren.callsautoresponder.db.AppDatabase
import com.zalneren.callsautoresponder.screen.dialog.AlertDialogFragment
import com.zalneren.callsautoresponder.screen.status.StatusListener
import com.zalneren.callsautoresponder.service.PurchaseHandlerIntentService

class BuyKeywordsFragment : Fragment(), StatusListener {

    /**
     * The [RecyclerView.Adapter] associated with this list.
     */
    private lateinit var buyKeywordsAdapter: BuyKeywordsAdapter
    lateinit var billingManager: BillingManager
    private lateinit var dbHandler: AppDatabase

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.buy_keyword_fragment, container, false)
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val context = requireContext()

        dbHandler = AppDatabase.getInstance(context)

        billingManager = BillingManager.getInstance(context)
        val billingListener = BillingListener(requireActivity(), this)
        // The listener given here is the same instance handed to the adapter below, so both act on
        // one pendingKeyword.
        billingManager.setup(activity, billingListener)

        // Only active rows are listed. The adapter keeps this list and is redrawn in place once
        // SKU details arrive.
        val activeBillingList = dbHandler.keywordIaBillingTbl.getAllActiveBillingData()
        buyKeywordsAdapter = BuyKeywordsAdapter(context, activeBillingList, billingManager, billingListener)
        val recyclerView = requireView().findViewById<RecyclerView>(ViewIds.keywords_billing_list)
        recyclerView.adapter = buyKeywordsAdapter

        UiUtils.setBulletedText(context, requireView().findViewById(ViewIds.bullet_subscr_desc_1), R.string.subscr_desc_1)
        UiUtils.setBulletedText(context, requireView().findViewById(ViewIds.bullet_subscr_desc_2), R.string.subscr_desc_2)
        UiUtils.setBulletedText(context, requireView().findViewById(ViewIds.bullet_subscr_desc_3), R.string.subscr_desc_3)

    }

    override fun onDestroyView() {
        super.onDestroyView()

    }

    /**
     * Dialogs opened by BillingListener report their buttons to this fragment; all three callbacks
     * only log.
     */
    override fun onStatusChecked(id: Int, isFromTouch: Boolean) {
        Logger.e("BuyKeywordsFragment", "doPositiveClick $id")
    }

    override fun onStatusUnchecked(id: Int, isFromTouch: Boolean) {
        Logger.e("BuyKeywordsFragment", "doNeutraleClick $id")
    }

    override fun onStatusRemoved(id: Int) {
        Logger.e("BuyKeywordsFragment", "doNegativeClick $id")
    }

    inner class BillingListener(private val activity: FragmentActivity,
                                private val dialogClickListener: StatusListener) : BillingManager.BillingEventListener {

        /**
         * The keyword whose purchase is in progress. The success dialog and the help dialog read
         * it, then reset it to null.
         */
        private var pendingKeyword: KeywordBillingData? = null
        private val billingUtils = BillingUtils()

        override fun onBillingSetupFinished() {
            Logger.e("BuyKeywordsFragment", "onBillingClientSetupFinished.")
        }

        override fun onBillingSkuDetailsReceived() {
            Logger.e("BuyKeywordsFragment", "onBillingSkuDetailsReceived")
            buyKeywordsAdapter.notifyDataSetChanged()
        }

        override fun onPurchaseError(sku: String?, errorCode: Int, errorMessage: String?) {
            Logger.e("BuyKeywordsFragment", "onPurchaseError errorCode=$errorCode errorMessage=$errorMessage")
            showErrorDialog(errorCode, errorMessage)
        }

        override fun onPurchaseCanceled(errorCode: Int, errorMessage: String?) {
            Logger.e("BuyKeywordsFragment", "onPurchaseCanceled errorCode=$errorCode errorMessage=$errorMessage")
            showErrorDialog(errorCode, errorMessage)
        }

        /**
         * Every purchase in the update is passed by SKU to PurchaseHandlerIntentService. A success
         * dialog then follows, using the pending keyword's SKU as the app feature. With no keyword
         * pending, only the service starts; either way pendingKeyword ends up null.
         */
        override fun onPurchasesUpdated(purchases: List<Purchase>?) {
            Logger.e("BuyKeywordsFragment", "onPurchasesUpdated")

            val skus = billingUtils.getSkus(purchases)
            PurchaseHandlerIntentService.start(activity, skus, null)
            pendingKeyword?.let { keyword ->
                keyword.googleSku?.let { sku ->
                    billingUtils.showFinishInAppBillingDialog(activity, dialogClickListener, activity.supportFragmentManager, sku, true)
                }
            }
            pendingKeyword = null
        }

        /**
         * Records the owned SKU locally and shows the owned notice, leaving pendingKeyword as it
         * was. A null SKU does nothing.
         */
        override fun onPurchaseOwned(sku: String?) {
            Logger.e("BuyKeywordsFragment", "onPurchaseOwened $sku")
            sku?.let {
                billingUtils.markPurchaseOwned(activity, it)
                billingUtils.showOnlyOwnedDialog(activity, activity.supportFragmentManager, dialogClickListener)
            }
        }

        fun setBillingData(billingData: KeywordBillingData?) {
            this.pendingKeyword = billingData
            Logger.e("BuyKeywordsFragment", "setBillingData $pendingKeyword")
        }

        private fun showErrorDialog(errorCode: Int, errorMessage: String?) {
            Logger.e("BuyKeywordsFragment", "showErrorDialogs errorCode=$errorCode errorMessage=$errorMessage")
            // Code -1 shows the disconnected dialog and keeps pendingKeyword. Any other code opens
            // the help dialog for the pending keyword, if one is set, and then clears it.
            if (errorCode == -1) {
                //that's mean service disconnected
                val dialog = AlertDialogFragment.factory.createWithResIds(100, R.string.title_error, R.string.billing_service_disconnected_desc, R.string.btn_ok)
                dialog.show(activity.supportFragmentManager, "service_disconnected")

            } else {
                pendingKeyword?.let { keyword ->
                    keyword.googleSku?.let { sku ->
                        billingUtils.showHelpPurchaseDialog(activity.supportFragmentManager, sku, errorCode, errorMessage)
                    }
                }
                pendingKeyword = null
            }
        }
    }
}
