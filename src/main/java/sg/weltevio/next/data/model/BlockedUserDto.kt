/*
 * One blocked-user entry: a UserDto, reason, optional detail, and blockedAt mapped from blocked_at
 * by Gson.
 */
package sg.weltevio.next.data.model

import com.google.gson.annotations.SerializedName

data class BlockedUserDto(
    val oid: String,
    val user: UserDto,
    val reason: String,
    val detail: String? = null,
    @SerializedName("blocked_at") val blockedAt: Long
)
