/*
 * Holds an error code, message and user status mapped from user_status.
 */
package sg.weltevio.next.data.model

import com.google.gson.annotations.SerializedName

data class PhoneCheckResponse(
    val error: Int,
    val msg: String,
    @SerializedName("user_status")
    val userStatus: String
)
