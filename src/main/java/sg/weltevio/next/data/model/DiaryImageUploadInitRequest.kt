/*
 * JSON body describing an image: file name, MIME type and size are required, while dimensions and
 * position are optional.
 */
package sg.weltevio.next.data.model

import com.google.gson.annotations.SerializedName

data class DiaryImageUploadInitRequest(
    @SerializedName("file_name") val fileName: String,
    @SerializedName("mime_type") val mimeType: String,
    val size: Int,
    val w: Int? = null,
    val h: Int? = null,
    val pos: Int? = null
)
