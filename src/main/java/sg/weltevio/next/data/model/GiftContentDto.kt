/*
 * Optional texts for the gift flow, from the entry label through the success messages to the terms
 * and consent. Every field is nullable and defaults to null, so a missing key leaves that field
 * null.
 */
package sg.weltevio.next.data.model

import com.google.gson.annotations.SerializedName

data class GiftContentDto(
    @SerializedName("entry_label") val entryLabel: String? = null,
    val title: String? = null,
    val description: String? = null,
    @SerializedName("cta_template") val ctaTemplate: String? = null,
    @SerializedName("success_title") val successTitle: String? = null,
    @SerializedName("success_description") val successDescription: String? = null,
    @SerializedName("terms_version") val termsVersion: String? = null,
    @SerializedName("terms_text") val termsText: String? = null,
    @SerializedName("terms_url") val termsUrl: String? = null,
    @SerializedName("consent_label") val consentLabel: String? = null
)
