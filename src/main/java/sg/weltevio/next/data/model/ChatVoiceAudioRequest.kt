/*
 * Pairs an audio mime_type with a size in one serialized body.
 */
package sg.weltevio.next.data.model

import com.google.gson.annotations.SerializedName

data class ChatVoiceAudioRequest(
    @SerializedName("mime_type") val mimeType: String,
    val size: Long
)
