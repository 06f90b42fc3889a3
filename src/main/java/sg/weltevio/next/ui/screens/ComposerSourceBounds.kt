/*
 * A rectangle stored as left and top edges plus width and height.
 */
package sg.weltevio.next.ui.screens

data class ComposerSourceBounds(
    val left: Float,
    val top: Float,
    val width: Float,
    val height: Float
)
