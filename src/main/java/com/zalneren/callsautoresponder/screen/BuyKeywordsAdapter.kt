/*
 * Binds a fixed list of keyword products to rows showing title, count, period, price and a buy
 * button. Titles and price descriptions are looked up as resources by name. The price is asked
 * from billingManager each time a row is bound. A click first hands the row's product to the
 * fragment's listener and then starts the store purchase flow for its SKU and SKU type.
 */
package com.zalneren.callsautoresponder.screen

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.logging.Logger
import com.zalneren.callsautoresponder.R
import com.zalneren.callsautoresponder.billing.BillingManager
import com.zalneren.callsautoresponder.data.KeywordBillingData
import com.zalneren.callsautoresponder.data.UiUtils
import com.zalneren.callsautoresponder.utils.ProfileTimeUtils

/**
 * Rows of the active keyword products (KeywordIaBillingTbl) on the buy-keywords screen. A row's
 * buy button hands the product to the fragment's billing listener and starts its purchase flow.
 */
class BuyKeywordsAdapter(
    private val context: Context,
    private val items: List<KeywordBillingData>,
    private val billingManager: BillingManager,
    private val listener: BuyKeywordsFragment.BillingListener
) : RecyclerView.Adapter<BuyKeywordsAdapter.BillingViewHolder>() {

    /**
     * Each holder looks its views up once, and onBindViewHolder reuses them for whichever product
     * it shows.
     */
    class BillingViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val title: TextView = view.findViewById(R.id.billing_title)
        val count: TextView = view.findViewById(R.id.billing_count)
        val period: TextView = view.findViewById(R.id.billing_period)
        val price: TextView = view.findViewById(R.id.billing_price)
        val priceDesc: TextView = view.findViewById(R.id.billing_price_desc)
        val buyButton: Button = view.findViewById(R.id.buy_btn)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BillingViewHolder {
        // attachToRoot is false because RecyclerView adds the row view itself.
        val view = LayoutInflater.from(parent.context).inflate(R.layout.buy_keyword_item, parent, false)
        return BillingViewHolder(view)
    }

    /**
     * The list is used as given, so any change to it needs the adapter's notify calls to show.
     */
    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: BillingViewHolder, position: Int) {
        val data = items[position]
        // title and price description are stored as string resource names
        holder.title.text = ProfileTimeUtils.getStringByResourceName(context, data.title)
        holder.count.text = UiUtils.getCountLabel(context, data.count, true)
        holder.period.text = UiUtils.getPeriodDisplayText(context, data.period, data.periodDesc)
        // the store's price once its details have arrived, else the one the table holds
        holder.price.text = billingManager.getSkuDetails(data.googleSku)?.price ?: data.price
        holder.priceDesc.text = ProfileTimeUtils.getStringByResourceName(context, data.priceDesc)
        // Purchased products stay listed, but their button is disabled.
        holder.buyButton.isEnabled = !data.purchased
        // The click listener is replaced on every bind, so a recycled holder acts on the product
        // it shows now.
        holder.buyButton.setOnClickListener {
            Logger.log("BuyKeywordsAdapter", "buy ${data.googleSku}")
            // The product is handed to the listener before the purchase flow starts.
            listener.setBillingData(data)
            billingManager.initiatePurchaseFlow(data.googleSku, data.skuType)
        }
    }
}
