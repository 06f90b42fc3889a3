/*
 * Gson body pairing password with newPhone, written under the new_phone key.
 */
package sg.weltevio.next.data.model

import com.google.gson.annotations.SerializedName

data class ChangePhoneSendCodeRequest(val password: String, @SerializedName("new_phone") val newPhone: String)
