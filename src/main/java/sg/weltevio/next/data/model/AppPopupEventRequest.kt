/*
 * Links a popup oid, written as popup_oid, to a free-form event string.
 */
package sg.weltevio.next.data.model

import com.google.gson.annotations.SerializedName

data class AppPopupEventRequest(
    @SerializedName("popup_oid") val popupOid: String,
    val event: String
)
