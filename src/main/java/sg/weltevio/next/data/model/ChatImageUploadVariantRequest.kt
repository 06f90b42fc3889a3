package sg.weltevio.next.data.model

import com.google.gson.annotations.SerializedName

/**
 * Request entry for one image variant, where mimeType is sent under the JSON key mime_type.
 */
data class ChatImageUploadVariantRequest(
    @SerializedName("mime_type") val mimeType: String,
    val size: Int,
    val w: Int,
    val h: Int
)
