package sg.weltevio.next.data.model

import com.google.gson.annotations.SerializedName

/**
 * List Album Images Response
 */
data class ListAlbumImagesResponse(
    val error: Int,
    val msg: String,
    val images: List<DiaryImageDto>,
    val total: Int,
    val offset: Int,
    val limit: Int,
    @SerializedName("has_more") val hasMore: Boolean
)
