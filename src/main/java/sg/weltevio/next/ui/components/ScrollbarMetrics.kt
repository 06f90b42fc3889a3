/*
 * Pairs a scrollbar's scroll progress with the visible fraction of its content.
 */
package sg.weltevio.next.ui.components

internal data class ScrollbarMetrics(
    val progress: Float,
    val visibleFraction: Float,
)
