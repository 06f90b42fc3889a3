package sg.weltevio.next.data.model

import com.google.gson.annotations.SerializedName

/**
 * 广告事件批量上报响应体（业务码 + msg + accepted + rewarded_request_ids）
 */
data class AdEventBatchResponse(
    val error: Int,
    val msg: String,
    val accepted: Int = 0,
    @SerializedName("rewarded_request_ids") val rewardedRequestIds: List<String> = emptyList(),
)
