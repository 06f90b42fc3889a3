/*
 * Records a lazy list's scroll position, optionally waiting first until the list reports any items
 * so a saved position is not overwritten by an empty layout.
 */
package sg.weltevio.next.ui.components

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.snapshotFlow
import kotlinx.coroutines.flow.first

private suspend fun restoreListPosition(
    restoreSavedPosition: Boolean,
    listState: LazyListState
) {
    if (restoreSavedPosition) {
        // Wait until the list has laid out its items.
        snapshotFlow { listState.layoutInfo.totalItemsCount }
            .first { it > 0 }
    }

    // Never completes on its own: each index or offset change overwrites rememberedPosition until
    // the caller's coroutine is cancelled.
    snapshotFlow { listState.firstVisibleItemIndex to listState.firstVisibleItemScrollOffset }
        .collect { (index, offset) ->
            rememberedPosition = ListPosition(index = index, offset = offset)
        }
}
