/*
 * Moves the entry at index one step later in the shared ordered list.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.runtime.MutableState
import sg.weltevio.next.domain.model.DiaryCollection

internal class MoveDownAction(
    private val ordered: MutableState<List<DiaryCollection>>,
    private val index: Int,
) : Function0<Unit> {
    override fun invoke() {
                                val m = ordered.value.toMutableList()
                                val item = m.removeAt(index)
                                // For example, [A, B, C] with index 0 leaves [B, C], then gives
                                // [B, A, C]. The index must be below lastIndex.
                                m.add(index + 1, item)
                                ordered.value = m
                            }
}
