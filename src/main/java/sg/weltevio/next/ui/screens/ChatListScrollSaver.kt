/*
 * Saves the lazy list's scroll position when the owning DisposableEffect is disposed. It stores
 * the first visible index and pixel offset, then sets pendingScrollRestore.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

class ChatListScrollSaver(
    private val listState: LazyListState,
    private val savedScrollIndex: MutableState<Int>,
    private val savedScrollOffset: MutableState<Int>,
    private val pendingScrollRestore: MutableState<Boolean>,
) : DisposableEffectResult {
    override fun dispose() {
        val index = listState.firstVisibleItemIndex
        val offset = listState.firstVisibleItemScrollOffset
        // Nothing to restore when the list is scrolled to the very top
        if (index <= 0 && offset <= 0) return
        // When the list is at the top, earlier saved values and the flag stay unchanged.
        savedScrollIndex.value = index
        savedScrollOffset.value = offset
        pendingScrollRestore.value = true
    }
}
