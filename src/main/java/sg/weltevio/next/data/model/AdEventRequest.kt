package sg.weltevio.next.data.model

import com.google.gson.annotations.SerializedName

/**
 * 广告事件上报请求体。
 * 字段：request_id, event, failure_code, failure_message, payload。
 */
data class AdEventRequest(
    @SerializedName("request_id") val requestId: String,
    val event: String,
    @SerializedName("failure_code") val failureCode: String? = null,
    @SerializedName("failure_message") val failureMessage: String? = null,
    val payload: Map<String, Any> = emptyMap()
)
