/*
 * Describes one item of an import job as read from JSON, each property bound to its snake_case
 * key, with timestamp, image names, diary id and error message nullable when absent.
 */
package sg.weltevio.next.data.import_

import com.google.gson.annotations.SerializedName

data class ItemOut(
    @SerializedName("oid") val oid: String,
    @SerializedName("client_id") val clientId: String,
    @SerializedName("seq") val seq: Int,
    @SerializedName("source_ts") val sourceTs: Double?,
    @SerializedName("state") val state: KehuaItemState,
    @SerializedName("has_video") val hasVideo: Boolean,
    @SerializedName("image_filenames") val imageFilenames: List<String>?,
    @SerializedName("diary_oid") val diaryOid: String?,
    @SerializedName("error_message") val errorMessage: String?,
)
