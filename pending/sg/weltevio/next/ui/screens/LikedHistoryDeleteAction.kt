/*
 * Stores the given history item in the shared pending-delete state when invoked, marking it as
 * awaiting deletion.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.runtime.MutableState
import sg.weltevio.next.domain.model.LitHistoryItem

private class LikedHistoryDeleteAction(
    private val item: LitHistoryItem,
    private val pendingDelete: MutableState<LitHistoryItem?>
) : () -> Unit {
    override fun invoke() {
        pendingDelete.value = item
    }
}
