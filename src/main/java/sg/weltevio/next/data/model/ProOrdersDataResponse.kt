/*
 * Carries the orders response: status code, message, pro flag with nullable expiry, order list and
 * a string-to-integer entitlement map.
 */
package sg.weltevio.next.data.model

import com.google.gson.annotations.SerializedName

data class ProOrdersDataResponse(
    val error: Int,
    val msg: String,
    @SerializedName("is_pro") val isPro: Boolean,
    @SerializedName("expiry_time") val expiryTime: Long?,
    val orders: List<ProOrderItemDto>,
    val entitlements: Map<String, Int> = emptyMap()
)
