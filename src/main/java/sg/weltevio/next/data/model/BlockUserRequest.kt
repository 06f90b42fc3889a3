/*
 * Request to block a user; Gson maps targetUserOid to target_user_oid, and detail is optional.
 */
package sg.weltevio.next.data.model

import com.google.gson.annotations.SerializedName

data class BlockUserRequest(
    @SerializedName("target_user_oid") val targetUserOid: String,
    val reason: String,
    val detail: String? = null
)
