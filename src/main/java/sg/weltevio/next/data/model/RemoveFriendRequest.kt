/*
 * Request body with a single field: the oid of the target user.
 */
package sg.weltevio.next.data.model

import com.google.gson.annotations.SerializedName

data class RemoveFriendRequest(
    @SerializedName("target_user_oid")
    val targetUserOid: String
)
