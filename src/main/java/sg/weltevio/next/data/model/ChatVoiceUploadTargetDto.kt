/*
 * Upload target parsed from JSON, with the URL read from upload_url; headers and key default to
 * null.
 */
package sg.weltevio.next.data.model

import com.google.gson.annotations.SerializedName

data class ChatVoiceUploadTargetDto(
    @SerializedName("upload_url")
    val url: String,
    val headers: Map<String, String>? = null,
    val key: String? = null
)
