/*
 * Decodes an invitation summary response from JSON, with error and msg status fields.
 */
package sg.weltevio.next.data.model

import com.google.gson.annotations.SerializedName

/**
 * code and memberExpiry may be null, while records is declared non-nullable.
 */
data class InvitationDataResponse(
    val error: Int,
    val msg: String,
    val code: String?,
    @SerializedName("used_count") val usedCount: Int,
    @SerializedName("reward_days_total") val rewardDaysTotal: Int,
    @SerializedName("member_expiry") val memberExpiry: Long?,
    val records: List<InvitationRecordDto>
)
