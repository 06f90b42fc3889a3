/*
 * Jumps the grid to its first item without animation and suspends until the jump is done.
 */
package sg.weltevio.next.ui.components

import androidx.compose.foundation.lazy.grid.LazyGridState

/**
 * 滚动网格到顶部
 */
suspend fun scrollGridToTop(gridState: LazyGridState) {
    gridState.scrollToItem(0)
}
