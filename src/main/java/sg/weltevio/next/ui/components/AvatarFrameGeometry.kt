/*
 * Holds a frame's circle center and radius as Float values.
 */
package sg.weltevio.next.ui.components

data class AvatarFrameGeometry(
    val centerX: Float,
    val centerY: Float,
    val radius: Float,
)
