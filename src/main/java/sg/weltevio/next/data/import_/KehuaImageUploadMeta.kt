/*
 * Gson-mapped details of one image: snake_case name and MIME type keys, size, and optional width
 * and height.
 */
package sg.weltevio.next.data.import_

import com.google.gson.annotations.SerializedName

data class KehuaImageUploadMeta(
    @SerializedName("file_name") val fileName: String,
    @SerializedName("mime_type") val mimeType: String,
    val size: Int,
    val w: Int? = null,
    val h: Int? = null
)
