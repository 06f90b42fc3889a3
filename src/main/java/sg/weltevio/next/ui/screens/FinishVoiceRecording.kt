/*
 * Checks a finished voice recording and passes it to sendChatVoice. When the file is missing or
 * empty, or the take is shorter than half a second, it deletes the temp file and shows a toast
 * instead. The duration is capped at the configured maximum, and the MIME type defaults to
 * audio/wav.
 */
package sg.weltevio.next.ui.screens

import android.content.Context
import android.widget.Toast

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState

import java.io.File

import kotlinx.coroutines.CoroutineScope

import sg.weltevio.next.NextApplication
import sg.weltevio.next.data.repository.ChatRepository
import sg.weltevio.next.domain.model.Message
import sg.weltevio.next.ui.components.VoiceRecordingResult
import sg.weltevio.next.ui.viewmodel.ProductFeedbackViewModel

/**
 * Deletes tmp on both failure paths; on success the file is passed on as wavFile and is not
 * deleted here.
 */
internal fun finishVoiceRecording(
    tmp: File?,
    currentContext: Context,
    durationMs: Long,
    maxVoiceSeconds: Int,
    recResult: VoiceRecordingResult?,
    myUserOid: String,
    repository: ChatRepository,
    chatOid: String,
    scope: CoroutineScope,
    sessionOutgoingClientIds: Set<String>,
    messagesState: MutableState<List<Message>>,
    listState: LazyListState,
    isFeedbackAssistant: Boolean,
    app: NextApplication,
    feedbackViewModel: ProductFeedbackViewModel,
    bannedAttemptCountState: MutableState<Int>,
    bannedAlertVisibleState: MutableState<Boolean>,
    feedbackSendingState: MutableState<Boolean>,
) {
    // A null file, a path that is not a regular file, or a zero-length file all count as a failed
    // recording.
    if (tmp == null || !tmp.isFile || tmp.length() <= 0L) {
        tmp?.delete()
        Toast.makeText(currentContext, "录音失败，请重试", Toast.LENGTH_SHORT).show()
        return
    }
    // Example: a durationMs of 420 deletes the file and returns without sending.
    if (durationMs < 500L) {
        tmp.delete()
        Toast.makeText(currentContext, "说话时间太短", Toast.LENGTH_SHORT).show()
        return
    }
    // The cap is in milliseconds: with maxVoiceSeconds 60, a measured 61200 ms is sent as 60000,
    // while shorter values pass through unchanged.
    val dur =
        durationMs.coerceAtMost(maxVoiceSeconds * 1000L)
    val mime = recResult?.mimeType ?: "audio/wav"
    sendChatVoice(
        myUserOid = myUserOid,
        repository = repository,
        chatOid = chatOid,
        scope = scope,
        sessionOutgoingClientIds = sessionOutgoingClientIds,
        messagesState = messagesState,
        listState = listState,
        isFeedbackAssistant = isFeedbackAssistant,
        app = app,
        feedbackViewModel = feedbackViewModel,
        currentContext = currentContext,
        bannedAttemptCountState = bannedAttemptCountState,
        bannedAlertVisibleState = bannedAlertVisibleState,
        feedbackSendingState = feedbackSendingState,
        wavFile = tmp,
        durationMs = dur,
        mimeType = mime,
    )
}
