package sg.weltevio.next.data.repository

import java.io.File

import kotlin.jvm.internal.Ref

import sg.weltevio.next.domain.model.Message

private class ChatRepositoryEnqueueChatVoice4(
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
            // A missing or empty recording fails at once, before any retry attempt runs.
            if (!audioFile.isFile || audioFile.length() <= 0L) {
                return Result.failure(Exception("录音文件不可用"))
            }
            // Shared between retry attempts of the same send
            val uploadResult = Ref.ObjectRef<Message?>()
            val uploadDone = Ref.BooleanRef()
            val voice = ChatSendRetryPolicy.VOICE
            val onRetry = repository.retryStage(onStage)
            val attempt = chatVoiceAttempt(repository, snapshot, chatOid, token, uploadResult, uploadDone, audioFile, durationMs, mimeType)
            // The attempt block is built once, so every retry shares the same uploadResult and
            // uploadDone.
            return voice.execute(onRetry = onRetry, block = attempt)
        }
}
