/*
 * Gson request body for creating a payment order, carrying the SKU plus optional visit,
 * entry-source, app and device details.
 */
package sg.weltevio.next.data.model

import com.google.gson.annotations.SerializedName

/**
 * The five nullable fields default to null, and with Gson's default settings null fields are left
 * out of the JSON.
 */
data class CreatePaymentOrderRequest(
    val sku: String,
    val platform: String = "ANDROID",
    val channel: String = "WECHAT_APP",
    @SerializedName("client_request_id")
    val clientRequestId: String,
    @SerializedName("membership_visit_id")
    val membershipVisitId: String? = null,
    @SerializedName("membership_entry_source")
    val membershipEntrySource: String? = null,
    @SerializedName("app_version")
    val appVersion: String? = null,
    @SerializedName("device_manufacturer")
    val deviceManufacturer: String? = null,
    @SerializedName("device_model")
    val deviceModel: String? = null
)
