/*
 * One popup with an oid, title and body, plus a button label defaulting to empty and an action
 * defaulting to dismiss.
 */
package sg.weltevio.next.data.model

import com.google.gson.annotations.SerializedName

data class AppPopupDto(
    val oid: String,
    val title: String,
    val body: String,
    @SerializedName("cta_label") val ctaLabel: String = "",
    @SerializedName("cta_action") val ctaAction: String = "dismiss"
)
