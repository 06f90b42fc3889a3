/*
 * Builds the overflow dropdown entries for a normal chat: search, report, and then either unblock
 * or block depending on iBlocked. Every handler first sets showMenu to false and then raises its
 * own dialog flag or opens ChatSearchActivity, so the menu is closed before a dialog or screen
 * appears.
 */
package sg.weltevio.next.ui.screens

import android.content.Context
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class ChatDetailScreenContentLambda35_3_2_3(private val context: Context, private val chatOid: String, private val showMenu: MutableState<Boolean>, private val showReportDialog: MutableState<Boolean>, private val iBlocked: MutableState<Boolean>, private val showUnblockConfirm: MutableState<Boolean>, private val showBlockDialog: MutableState<Boolean>) {
    @Composable
    operator fun invoke() {
        // Only this callback is keyed, on context and chatOid, because it passes them on; the
        // other callbacks capture only state holders.
        val onSearchClick = remember(context, chatOid) { { openChatSearch(context, chatOid, showMenu) } }
        DropdownMenuItem(text = ComposableSingletonsChatDetailScreen.lambda3, onClick = onSearchClick)
        val onReportClick = remember {
            {
                showMenu.value = false
                showReportDialog.value = true
            }
        }
        DropdownMenuItem(text = ComposableSingletonsChatDetailScreen.lambda4, onClick = onReportClick)
        // iBlocked is read during composition, so changing it recomposes the menu and swaps which
        // of the two items is shown.
        if (iBlocked.value) {
            val onUnblockClick = remember {
                {
                    showMenu.value = false
                    showUnblockConfirm.value = true
                }
            }
            DropdownMenuItem(text = ComposableSingletonsChatDetailScreen.lambda5, onClick = onUnblockClick)
        } else {
            val onBlockClick = remember {
                {
                    showMenu.value = false
                    showBlockDialog.value = true
                }
            }
            DropdownMenuItem(text = ComposableSingletonsChatDetailScreen.lambda6, onClick = onBlockClick)
        }
    }

    /**
     * Closes the menu first, then starts the search screen for this chat id.
     */
    private fun openChatSearch(context: Context, chatOid: String, showMenu: MutableState<Boolean>) {
        showMenu.value = false
        ChatSearchActivity.open(context, chatOid)
    }
}
