/*
 * Pairs a compressed image's bytes with its MIME type, which may be null.
 */
package sg.weltevio.next.ui.screens

private data class CompressedImageResult(
    val bytes: ByteArray,
    val mimeType: String?,
)
