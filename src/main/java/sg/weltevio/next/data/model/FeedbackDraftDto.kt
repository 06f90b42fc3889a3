/*
 * Holds one feedback draft as read through Gson, with snake_case JSON keys bound by
 * SerializedName.
 */
package sg.weltevio.next.data.model

import com.google.gson.annotations.SerializedName

/**
 * Only oid is required; every other field defaults to null, zero or an empty list.
 */
data class FeedbackDraftDto(
    val oid: String,
    @SerializedName("chat_oid") val chatOid: String? = null,
    val status: String? = null,
    val state: String? = null,
    @SerializedName("status_label") val statusLabel: String? = null,
    @SerializedName("turn_count") val turnCount: Int = 0,
    val title: String? = null,
    val narrative: String? = null,
    @SerializedName("missing_fields") val missingFields: List<String> = emptyList(),
    @SerializedName("diagnostics_consent") val diagnosticsConsent: Boolean? = null,
    val preview: Map<String, Any>? = null,
)
