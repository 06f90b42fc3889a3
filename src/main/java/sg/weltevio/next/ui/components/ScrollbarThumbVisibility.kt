/*
 * Sets the thumb's visibility: scrolling or dragging shows it at once, and an idle thumb that is
 * showing hides after a delay.
 */
package sg.weltevio.next.ui.components

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

internal suspend fun scrollbarThumbVisibility(
    isScrolling: Boolean,
    dragging: MutableState<Boolean>,
    shown: MutableState<Boolean>,
) {
    when {
        isScrolling || dragging.value -> shown.value = true
        // Reached only when idle, and a thumb that is already hidden stays hidden.
        shown.value -> {
            // Hide the thumb after a short idle period.
            delay(1200L)
            shown.value = false
        }
    }
}
