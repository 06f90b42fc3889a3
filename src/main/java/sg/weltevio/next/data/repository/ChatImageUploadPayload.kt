/*
 * The upload variants of one photo; a null original means no original is requested from the
 * server.
 */
package sg.weltevio.next.data.repository

data class ChatImageUploadPayload(
    val thumbnail: ChatImageVariantPayload,
    val preview: ChatImageVariantPayload,
    val original: ChatImageVariantPayload?,
)
