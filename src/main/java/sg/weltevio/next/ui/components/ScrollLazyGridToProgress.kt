package sg.weltevio.next.ui.components

import androidx.compose.foundation.lazy.grid.LazyGridState

/**
 * Suspends until the grid has jumped, so it must run in a coroutine; progress and count are passed
 * on unchecked.
 */
internal suspend fun scrollLazyGridToProgress(
    state: LazyGridState,
    progress: Float,
    count: Int,
    columns: Int,
) {
    // Snap without animation to the item matching the scrollbar position.
    state.scrollToItem(scrollbarTargetIndex(progress = progress, itemCount = count, columns = columns))
}
