/*
 * Draws one reorder row with the collection's title plus up and down buttons that move it within
 * the shared ordered state. Both buttons are disabled while saving.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import sg.weltevio.next.domain.model.DiaryCollection

internal class CollectionOrderItem(
    private val items: List<DiaryCollection>,
    private val ordered: MutableState<List<DiaryCollection>>,
    private val saving: Boolean,
) {
    @Composable
    operator fun invoke(p1: LazyItemScope, index: Int) {
        val c = items[index]
        // The position comes from the live ordered list by equality, not from index, so the
        // buttons act on the current arrangement.
        val i = ordered.value.indexOf(c)
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(c.title, modifier = Modifier.weight(1f), maxLines = 2)
            val canUp = !saving && i > 0
            // Keyed on i, so a fresh action that captures the new position is built whenever the
            // row moves.
            TextButton(
                onClick = remember(i) { MoveUpAction(ordered = ordered, index = i) },
                enabled = canUp,
            ) {
                         Text("上移")
                            }
            // With three entries, i = 2 equals lastIndex, so down is off, while i = 0 turns up off
            // instead.
            val canDown = !saving && i < ordered.value.lastIndex
            TextButton(
                onClick = remember(i) { MoveDownAction(ordered = ordered, index = i) },
                enabled = canDown,
            ) {
                         Text("下移")
                            }
        }
    }
}
