/*
 * Holds one keyword purchase option: its billing id, store SKU, period and count, display texts,
 * ordering and type, plus whether it is active and purchased. Three constructors fill it from
 * sources of differing completeness. equals, hashCode and toString all cover the same twelve
 * fields. Only purchased can change after construction.
 */
package com.zalneren.callsautoresponder.data

class KeywordBillingData {

    val billingId: Int
    val googleSku: String
    val period: Int
    val count: Int
    val price: String?
    val active: Boolean
    val title: String?
    val priceDesc: String?
    val showOrder: Int
    val periodDesc: String

    val skuType: String?
    var purchased: Boolean = false

    // Java reads the two flags as isActive() and isPurchased().
    fun isActive() = active
    fun isPurchased() = purchased

    /**
     * Full form: sets every field from its argument, including the purchased flag.
     */
    constructor(billingId: Int, googleSku: String, period: Int, count: Int, price: String?, active: Boolean,
                title: String?, priceDesc: String?, showOrder: Int, periodDesc: String, skuType: String?,
                purchased: Boolean) {
        this.billingId = billingId
        this.googleSku = googleSku
        this.period = period
        this.count = count
        this.price = price
        this.active = active
        this.title = title
        this.priceDesc = priceDesc
        this.showOrder = showOrder
        this.periodDesc = periodDesc
        this.skuType = skuType
        this.purchased = purchased
    }

    /**
     * Same as the full form, but with non-null texts and purchased forced to false.
     */
    constructor(billingId: Int, googleSku: String, period: Int, count: Int, price: String, active: Boolean,
                title: String, priceDesc: String, showOrder: Int, periodDesc: String, skuType: String) {
        this.billingId = billingId
        this.googleSku = googleSku
        this.period = period
        this.count = count
        this.price = price
        this.active = active
        this.title = title
        this.priceDesc = priceDesc
        this.showOrder = showOrder
        this.periodDesc = periodDesc
        this.skuType = skuType
        purchased = false
    }

    /**
     * Takes count before period, the reverse of the other constructors. It leaves price, title,
     * priceDesc and skuType null, active false, showOrder 0 and purchased at its default of false.
     */
    constructor(billingId: Int, googleSku: String, count: Int, period: Int, periodDesc: String) {
        this.billingId = billingId
        this.googleSku = googleSku
        this.period = period
        this.count = count
        this.periodDesc = periodDesc
        this.price = null
        this.active = false
        this.title = null
        this.priceDesc = null
        this.showOrder = 0
        this.skuType = null
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true

        if (other !is KeywordBillingData) return false

        // Instances are equal only when all twelve fields match, so the same billingId with a
        // different purchased state compares unequal.
        return billingId == other.billingId &&
                googleSku == other.googleSku &&
                period == other.period &&
                count == other.count &&
                price == other.price &&
                active == other.active &&
                title == other.title &&
                priceDesc == other.priceDesc &&
                showOrder == other.showOrder &&
                periodDesc == other.periodDesc &&
                skuType == other.skuType &&
                purchased == other.purchased
    }

    override fun toString(): String {
        return "KeywordBillingData : billingId=$billingId googleSku=$googleSku" +
                " period=$period count=$count price=$price active=$active" +
                " purshesed=$purchased title=$title priceDesc=$priceDesc" +
                " showOrder=$showOrder periodDesc=$periodDesc skuType=$skuType"
    }

    /**
     * Combines the same fields as equals with a multiplier of 31. Null strings add 0 and booleans
     * add 1 or 0, so equal objects always get equal hashes.
     */
    override fun hashCode(): Int {
        var result = billingId.hashCode()
        result = 31 * result + googleSku.hashCode()
        result = 31 * result + period.hashCode()
        result = 31 * result + count.hashCode()
        result = 31 * result + (price?.hashCode() ?: 0)
        result = 31 * result + (if (active) 1 else 0)
        result = 31 * result + (title?.hashCode() ?: 0)
        result = 31 * result + (priceDesc?.hashCode() ?: 0)
        result = 31 * result + showOrder.hashCode()
        result = 31 * result + periodDesc.hashCode()
        result = 31 * result + (skuType?.hashCode() ?: 0)
        result = 31 * result + (if (purchased) 1 else 0)
        return result
    }


}
