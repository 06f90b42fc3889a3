/*
 * Result of classifying a photo-load error: a category label plus an optional HTTP status.
 */
package sg.weltevio.next.ui.screens

data class ChatPhotoLoadFailure(
    val category: String,
    val statusCode: Int? = null,
)
