package sg.weltevio.next.data.model

import com.google.gson.annotations.SerializedName

/**
 * 单条广告事件（批量上报中的每项）
 */
data class AdBatchEventItem(
    @SerializedName("request_id") val requestId: String,
    val event: String,
    val placement: String? = null,
    @SerializedName("code_id") val codeId: String? = null,
    val ts: Long? = null,
    @SerializedName("failure_code") val failureCode: String? = null,
    @SerializedName("failure_message") val failureMessage: String? = null,
    val payload: Map<String, Any?>? = null,
)
