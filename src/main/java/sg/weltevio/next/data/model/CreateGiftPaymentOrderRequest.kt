/*
 * Gson request body for creating a gift purchase order; annotated fields use snake_case JSON keys,
 * and the others use their property names.
 */
package sg.weltevio.next.data.model

import com.google.gson.annotations.SerializedName

/**
 * Only sku, clientRequestId, chatOid and giftTermsVersion lack defaults, so callers must always
 * supply these four.
 */
data class CreateGiftPaymentOrderRequest(
    val sku: String,
    val platform: String = "ANDROID",
    val channel: String = "WECHAT_APP",
    @SerializedName("client_request_id")
    val clientRequestId: String,
    @SerializedName("purchase_mode")
    val purchaseMode: String = "GIFT",
    @SerializedName("chat_oid")
    val chatOid: String,
    @SerializedName("gift_terms_accepted")
    val giftTermsAccepted: Boolean = true,
    @SerializedName("gift_terms_version")
    val giftTermsVersion: String
)
