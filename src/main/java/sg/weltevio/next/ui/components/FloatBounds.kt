/*
 * Rectangle given by its top-left corner plus width and height, in floats.
 */
package sg.weltevio.next.ui.components

internal data class FloatBounds(
    val left: Float,
    val top: Float,
    val width: Float,
    val height: Float,
)
