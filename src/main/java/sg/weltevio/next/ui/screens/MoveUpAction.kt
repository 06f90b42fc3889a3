/*
 * Moves the entry at index one step earlier in the shared ordered list.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.runtime.MutableState
import sg.weltevio.next.domain.model.DiaryCollection

internal class MoveUpAction(
    private val ordered: MutableState<List<DiaryCollection>>,
    private val index: Int,
) : Function0<Unit> {
    override fun invoke() {
                                val m = ordered.value.toMutableList()
                                val item = m.removeAt(index)
                                // For example, [A, B, C] with index 2 leaves [A, B], then gives
                                // [A, C, B]. The index must be at least 1.
                                m.add(index - 1, item)
                                ordered.value = m
                            }
}
