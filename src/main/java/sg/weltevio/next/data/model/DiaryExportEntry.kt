/*
 * Holds one diary as an export record with Gson keys; createdAt is a Long here, and label and
 * images may be null.
 */
package sg.weltevio.next.data.model

import com.google.gson.annotations.SerializedName

data class DiaryExportEntry(
    @SerializedName("oid") val oid: String,
    @SerializedName("content") val content: String,
    @SerializedName("created_at") val createdAt: Long,
    @SerializedName("visibility") val visibility: String,
    @SerializedName("visibility_label") val visibilityLabel: String? = null,
    @SerializedName("images") val images: List<DiaryImageDto>? = null,
)
