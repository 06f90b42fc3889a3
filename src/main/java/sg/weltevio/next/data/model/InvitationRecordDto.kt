/*
 * Gson-mapped invitation record; reward_days and created_at come from snake_case JSON keys.
 */
package sg.weltevio.next.data.model

import com.google.gson.annotations.SerializedName

data class InvitationRecordDto(
    val oid: String,
    val invitee: String,
    @SerializedName("reward_days") val reward_days: Int,
    @SerializedName("created_at") val createdAt: Long
)
