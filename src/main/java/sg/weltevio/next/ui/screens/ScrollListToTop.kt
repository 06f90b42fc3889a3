/*
 * Smoothly scrolls the list back to its first item.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.foundation.lazy.LazyListState

private suspend fun scrollListToTop(listState: LazyListState) {
    listState.animateScrollToItem(0)
}
