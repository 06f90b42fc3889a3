/*
 * Photo load phases, each with the code written to the phase metadata entry.
 */
package sg.weltevio.next.ui.screens

enum class ChatPhotoLoadStage(val code: String) {
    THUMBNAIL("bubble_thumbnail"),
    PREVIEW("viewer_preview"),
    ORIGINAL("viewer_original"),
}
