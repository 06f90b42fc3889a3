/*
 * Holds one payment order read by Gson, with SerializedName mapping snake_case JSON keys such as
 * amount_minor onto Kotlin properties. Timestamps and amountMinor are kept as raw numbers.
 * Nullable or defaulted fields cover optional data such as payment time, gift recipient and
 * resource balance.
 */
package sg.weltevio.next.data.model

import com.google.gson.annotations.SerializedName

data class PaymentOrderDto(
    val oid: String,
    val sku: String,
    val title: String,
    val status: String,
    @SerializedName("product_type") val productType: String,
    @SerializedName("billing_mode") val billingMode: String,
    @SerializedName("amount_minor") val amountMinor: Int,
    val currency: String,
    val platform: String,
    val channel: String,
    @SerializedName("created_at") val createdAt: Long,
    @SerializedName("expires_at") val expiresAt: Long,
    @SerializedName("paid_at") val paidAt: Long? = null,
    @SerializedName("fulfilled_at") val fulfilledAt: Long? = null,
    @SerializedName("is_pro") val isPro: Boolean = false,
    val entitlements: Map<String, Int> = emptyMap(),
    @SerializedName("expiry_time") val expiryTime: Long? = null,
    @SerializedName("resource_type") val resourceType: String? = null,
    @SerializedName("resource_balance") val resourceBalance: Int? = null,
    @SerializedName("purchase_mode") val purchaseMode: String? = null,
    @SerializedName("is_membership_renewal") val isMembershipRenewal: Boolean = false,
    @SerializedName("chat_oid") val chatOid: String? = null,
    val recipient: GiftUserDto? = null,
    @SerializedName("gift_oid") val giftOid: String? = null,
) {
    /**
     * Trims the raw mode, treats blank as missing and uppercases the rest, falling back to SELF; "
     * gift " gives "GIFT", null or "  " gives "SELF", and an unknown "x" passes through as "X".
     */
    val normalizedPurchaseMode: String
        get() = purchaseMode?.trim()?.ifEmpty { null }?.uppercase() ?: PaymentPurchaseMode.SELF
}
