/*
 * Carries the quota for original chat images (limit, used, remaining and retention days) together
 * with the is_pro flag.
 */
package sg.weltevio.next.data.model

import com.google.gson.annotations.SerializedName

data class ChatImageQuotaDto(
    @SerializedName("original_limit") val originalLimit: Int,
    @SerializedName("original_used") val originalUsed: Int,
    @SerializedName("original_remaining") val originalRemaining: Int,
    @SerializedName("original_retention_days") val originalRetentionDays: Int,
    @SerializedName("is_pro") val isPro: Boolean
)
