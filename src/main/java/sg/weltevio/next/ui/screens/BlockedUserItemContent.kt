/*
 * Renders one entry of a lazy block list by index, with a busy flag and a remembered unblock
 * action. The busy flag compares the entry's user oid with unblockingOid, and the action stores
 * the entry in pendingUnblock.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import sg.weltevio.next.data.model.BlockedUserDto

// One row of the block list followed by an indented divider.
internal class BlockedUserItemContent(
    private val items: List<BlockedUserDto>,
    private val unblockingOid: MutableState<String?>,
    private val pendingUnblock: MutableState<BlockedUserDto?>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index comes from the lazy list and must be in 0 until items.size, or items[index]
        // throws.
        val blocked = items[index]
        // Reading unblockingOid here makes this row recompose whenever the oid being unblocked
        // changes.
        val isThisItemUnblocking = unblockingOid.value == blocked.user.oid
        // Keyed on blocked, so a slot that now shows another entry gets a new action rather than
        // one still pointing at the old entry.
        val onUnblock = remember(blocked) { PendingUnblockAction(blocked, pendingUnblock) }
        BlockedUserRow(blocked, isThisItemUnblocking, onUnblock)
        HorizontalDivider(
            modifier = Modifier.padding(start = 80.dp),
            color = MaterialTheme.colorScheme.outline.copy(alpha = 0.12f)
        )
    }
}
