/*
 * Picks a selection button's label from the pending add and remove sets.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class SelectionButtonLabel(
    private val toAdd: Set<String>,
    private val toRemove: Set<String>,
) {
    @Composable
    fun RowScope.Label() {
        // A count shows only when exactly one set is non-empty; both or neither give the fixed
        // label.
        val label = when {
            toAdd.isNotEmpty() && toRemove.isEmpty() -> "加入 ${toAdd.size}"
            toRemove.isNotEmpty() && toAdd.isEmpty() -> "移出 ${toRemove.size}"
            else -> "完成"
        }
        Text(label)
    }
}
