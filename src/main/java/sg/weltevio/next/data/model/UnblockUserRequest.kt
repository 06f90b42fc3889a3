/*
 * Request body naming the user to unblock; Gson writes the field as target_user_oid.
 */
package sg.weltevio.next.data.model

import com.google.gson.annotations.SerializedName

data class UnblockUserRequest(
    @SerializedName("target_user_oid") val targetUserOid: String,
)
