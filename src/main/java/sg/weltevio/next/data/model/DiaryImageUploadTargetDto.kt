/*
 * Carries the server's instructions for uploading one diary image; Gson maps the snake_case keys
 * upload_url, expires_in and image_oid onto these fields.
 */
package sg.weltevio.next.data.model

import com.google.gson.annotations.SerializedName

data class DiaryImageUploadTargetDto(
    val method: String,
    @SerializedName("upload_url")
    val uploadUrl: String,
    val headers: Map<String, String>? = null,
    @SerializedName("expires_in")
    val expiresIn: Int? = null,
    @SerializedName("image_oid")
    val imageOid: String? = null,
)
