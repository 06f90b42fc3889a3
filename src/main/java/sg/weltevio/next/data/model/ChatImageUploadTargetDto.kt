/*
 * Describes one upload destination: the HTTP method and URL to use, plus optional extra headers
 * and an expiry.
 */
package sg.weltevio.next.data.model

import com.google.gson.annotations.SerializedName

data class ChatImageUploadTargetDto(
    val kind: String,
    val method: String,
    @SerializedName("upload_url") val uploadUrl: String,
    val headers: Map<String, String>? = null,
    @SerializedName("expires_in") val expiresIn: Int? = null
)
