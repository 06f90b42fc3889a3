/*
 * Gson-parsed reply: error number, message and a nullable phone_e164 value.
 */
package sg.weltevio.next.data.model

import com.google.gson.annotations.SerializedName

data class ChangePhoneResponse(val error: Int, val msg: String, @SerializedName("phone_e164") val phoneE164: String?)
