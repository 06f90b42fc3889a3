/*
 * Gson body with password, code and newPhone sent as new_phone.
 */
package sg.weltevio.next.data.model

import com.google.gson.annotations.SerializedName

data class ChangePhoneRequest(val password: String, @SerializedName("new_phone") val newPhone: String, val code: String)
