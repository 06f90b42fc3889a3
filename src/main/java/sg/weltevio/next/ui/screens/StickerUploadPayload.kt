/*
 * Holds a sticker's raw bytes together with its MIME type and file name.
 */
package sg.weltevio.next.ui.screens

data class StickerUploadPayload(
    val bytes: ByteArray,
    val mimeType: String,
    val fileName: String
)
