/*
 * One encoded image variant; its byte count, type and dimensions form its upload request.
 */
package sg.weltevio.next.data.repository

data class ChatImageVariantPayload(
    val bytes: ByteArray,
    val mimeType: String,
    val width: Int,
    val height: Int,
)
