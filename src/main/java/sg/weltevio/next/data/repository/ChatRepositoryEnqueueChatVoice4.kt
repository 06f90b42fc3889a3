/*
 * Sends one voice message under the VOICE retry policy. The recording is checked once up front,
 * then one attempt block from chatVoiceAttempt is handed to execute. Retry stage changes reach
 * onStage through retryStage.
 */
package sg.weltevio.next.data.repository

import java.io.File

import kotlin.jvm.internal.Ref

import sg.weltevio.next.domain.model.Message

internal class ChatRepositoryEnqueueChatVoice4(
        private val audioFile: File,
        private val repository: ChatRepository,
        private val onStage: (String, String) -> Unit,
        private val chatOid: String,
        private val durationMs: Long,
        private val mimeType: String,
    ) {
    suspend operator fun invoke(
            snapshot: ChatRepository.AccountSnapshot?,
            token: String,
        ): Result<Message> {
            // A missing path, a directory or a zero-length file fails at once, before any retry or
            // upload starts.
            if (!audioFile.isFile || audioFile.length() <= 0L) {
                return Result.failure(Exception("录音文件不可用"))
            }
            // Shared between retry attempts of the same send
            val voiceOid = Ref.ObjectRef<String?>()
            val uploaded = Ref.BooleanRef()
            val voice = ChatSendRetryPolicy.VOICE
            val onRetry = repository.retryStage(onStage)
            val attempt = chatVoiceAttempt(repository, snapshot, chatOid, token, voiceOid, uploaded, audioFile, durationMs, mimeType)
            // The attempt block is built once, so every retry shares the same voiceOid and
            // uploaded.
            return voice.execute(onRetry = onRetry, attempt = attempt)
        }
}
