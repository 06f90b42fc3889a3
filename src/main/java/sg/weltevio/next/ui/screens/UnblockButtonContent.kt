/*
 * On click, clears pendingUnblock, then launches in the given scope. The coroutine sets
 * unblockingOid to the user's oid, awaits chatRepository.unblockUser and resets unblockingOid. On
 * success it drops the entry from blocks; otherwise it shows a short toast with the error message.
 */
package sg.weltevio.next.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import sg.weltevio.next.data.model.BlockedUserDto
import sg.weltevio.next.data.repository.ChatRepository

// Confirm button of the unblock dialog: closes the dialog and unblocks the user.
internal class UnblockButtonContent(
    private val item: BlockedUserDto,
    private val scope: CoroutineScope,
    private val chatRepository: ChatRepository,
    private val context: Context,
    private val pendingUnblock: MutableState<BlockedUserDto?>,
    private val unblockingOid: MutableState<String?>,
    private val blocks: MutableState<List<BlockedUserDto>>
) {
    @Composable
    operator fun invoke() {
        // The MutableState fields are not remember keys, so the lambda keeps the state objects it
        // captured first.
        val onClick: () -> Unit = remember(item, scope, chatRepository, context) {
            {
                // Cleared before launching, so the dialog state resets at once rather than after
                // the call returns.
                pendingUnblock.value = null
                scope.launch {
                    unblockingOid.value = item.user.oid
                    val result = chatRepository.unblockUser(item.user.oid)
                    // Reset before either branch, so the row stops showing busy on success and on
                    // failure alike.
                    unblockingOid.value = null
                    if (result.isSuccess) {
                        // Filters by the entry's oid, not its user oid; e.g. three entries with
                        // one matching leave two.
                        blocks.value = blocks.value.filter { it.oid != item.oid }
                    } else {
                        val message = result.exceptionOrNull()?.message ?: ""
                        Toast.makeText(context, "解除失败：" + message, Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }
        TextButton(
            onClick = onClick,
            content = BlockListScreenSingletons.confirmUnblockLabel
        )
    }
}
