package sg.weltevio.next.ui.components

import androidx.compose.foundation.lazy.LazyListState

/**
 * The list counterpart of the grid version, with columns fixed at 1 for the index lookup.
 */
internal suspend fun scrollLazyListToProgress(
    state: LazyListState,
    progress: Float,
    count: Int,
) {
    // Snap without animation to the item matching the scrollbar position; a list has one column.
    state.scrollToItem(scrollbarTargetIndex(progress = progress, itemCount = count, columns = 1))
}
