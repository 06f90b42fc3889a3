package sg.weltevio.next.ui.screens

import androidx.compose.runtime.MutableState
import sg.weltevio.next.data.model.BlockedUserDto

// Marks an entry as waiting for the unblock confirmation.
internal class PendingUnblockAction(
    private val item: BlockedUserDto,
    private val pendingUnblock: MutableState<BlockedUserDto?>
) : Function0<Unit> {
    override fun invoke() {
        // A non-null value marks this entry as awaiting confirmation; confirming resets it to
        // null.
        pendingUnblock.value = item
    }
}
