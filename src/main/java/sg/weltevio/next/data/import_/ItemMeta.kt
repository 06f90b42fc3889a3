/*
 * Metadata for one item, used by both the job-creation and append requests and mapped to
 * snake_case JSON keys.
 */
package sg.weltevio.next.data.import_

import com.google.gson.annotations.SerializedName

/**
 * sourceTs stays a plain string, so no date parsing happens in this class.
 */
data class ItemMeta(
    @SerializedName("client_id") val clientId: String,
    @SerializedName("seq") val seq: Int,
    @SerializedName("source_ts") val sourceTs: String,
    @SerializedName("content") val content: String,
    @SerializedName("image_filenames") val imageFilenames: List<String>,
    @SerializedName("has_video") val hasVideo: Boolean
)
