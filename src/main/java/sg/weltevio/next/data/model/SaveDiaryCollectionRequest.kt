/*
 * Gson request body for saving a diary collection; title and visibleToVisitors have no defaults,
 * so callers must always pass them.
 */
package sg.weltevio.next.data.model

import com.google.gson.annotations.SerializedName

/**
 * The cover fields are set separately: updateCover defaults to false and coverImageOid to null.
 */
data class SaveDiaryCollectionRequest(
    @SerializedName("collection_oid") val collectionOid: String? = null,
    val title: String,
    val description: String? = "",
    @SerializedName("visible_to_visitors") val visibleToVisitors: Boolean,
    @SerializedName("sort_mode") val sortMode: String? = "latest",
    @SerializedName("update_cover") val updateCover: Boolean = false,
    @SerializedName("cover_image_oid") val coverImageOid: String? = null
)
