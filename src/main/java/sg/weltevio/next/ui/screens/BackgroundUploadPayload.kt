/*
 * Holds raw bytes plus MIME type and file name for a background upload.
 */
package sg.weltevio.next.ui.screens

data class BackgroundUploadPayload(
    val bytes: ByteArray,
    val mimeType: String,
    val fileName: String,
)
