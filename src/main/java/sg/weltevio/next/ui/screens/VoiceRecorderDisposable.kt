/*
 * When disposed, cancels any recording in progress and stops voice playback. Unless the search
 * window was open at exit, it also schedules a chat-list row update from the messages held at that
 * moment.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State

import sg.weltevio.next.data.repository.ChatRepository
import sg.weltevio.next.domain.model.Message
import sg.weltevio.next.ui.components.ChatVoicePlayer
import sg.weltevio.next.ui.components.ChatVoiceRecorder

internal class VoiceRecorderDisposable(
    private val voiceRecorder: ChatVoiceRecorder,
    private val searchWindowAtExit: State<Boolean>,
    private val repository: ChatRepository,
    private val myUserOid: String,
    private val chatOid: String,
    private val messagesAtExit: State<List<Message>>,
) : DisposableEffectResult {
    override fun dispose() {
        voiceRecorder.cancelAsync()
        ChatVoicePlayer.stop()
        // Both State values are read at dispose time, so they reflect the latest composition.
        if (!searchWindowAtExit.value) {
            repository.schedulePatchChatListRowFromDetailSnapshot(
                myUserOid,
                chatOid,
                messagesAtExit.value,
            )
        }
    }
}
