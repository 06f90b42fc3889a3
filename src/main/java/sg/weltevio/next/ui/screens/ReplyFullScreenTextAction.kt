/*
 * A callback that stores each string it receives in the shared replyFullScreenText state and never
 * sets that state back to null.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.runtime.MutableState

internal class ReplyFullScreenTextAction(
    private val replyFullScreenText: MutableState<String?>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        replyFullScreenText.value = it
    }
}
