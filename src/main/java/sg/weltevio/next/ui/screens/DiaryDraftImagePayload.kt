/*
 * Holds an image's raw bytes, optional MIME type and pixel dimensions.
 */
package sg.weltevio.next.ui.screens

data class DiaryDraftImagePayload(
    val bytes: ByteArray,
    val mimeType: String?,
    val width: Int?,
    val height: Int?
)
