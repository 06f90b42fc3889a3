/*
 * Sends a recorded voice clip to a chat as one retryable attempt: initialize an upload, send the
 * file to the returned target, then confirm it to get the Message. Progress lives in the shared
 * refs, so a later attempt whose upload already finished goes straight to confirmation. The
 * account is checked before each network step.
 */
package sg.weltevio.next.data.repository

import java.io.File
import kotlin.jvm.internal.Ref
import sg.weltevio.next.data.repository.ChatRepository.AccountSnapshot
import sg.weltevio.next.domain.model.Message

private suspend fun ChatRepository.enqueueChatVoiceResult(
    account: AccountSnapshot,
    chatOid: String,
    clientMsgId: String,
    voiceOid: Ref.ObjectRef<String?>,
    uploaded: Ref.BooleanRef,
    audioFile: File,
    durationMs: Long,
    mimeType: String
): Result<Message> {
    val result = try {
        requireAccountCurrent(account)
        // Initialize and upload only if a previous attempt did not finish the upload
        if (voiceOid.element == null || !uploaded.element) {
            diagnostic("voice_send", "initialize")
            val (oid, target) = initChatVoiceUpload(chatOid, clientMsgId, audioFile, durationMs, mimeType)
            voiceOid.element = oid
            // Checked again because initialization suspends, and the account may have changed
            // before the upload starts.
            requireAccountCurrent(account)
            diagnostic("voice_send", "upload_started")
            uploadSignedVoice(target, audioFile, mimeType)
            diagnostic("voice_send", "uploaded")
            // Set only after the upload returns, so a failed upload leaves it false and the next
            // attempt initializes again.
            uploaded.element = true
        }
        requireAccountCurrent(account)
        diagnostic("voice_send", "confirm_started")
        val message = completeChatVoiceUpload(chatOid, clientMsgId, requireNotNull(voiceOid.element))
        diagnostic("voice_send", "confirmed")
        Result.success(message)
    } catch (error: Exception) {
        // Keeps coroutine cancellation from being turned into a failed Result.
        error.rethrowIfCancellation()
        Result.failure(error)
    }
    // Every outcome, success or failure, passes through recoverExistingMessage with the same
    // clientMsgId.
    return recoverExistingMessage(result, account, chatOid, clientMsgId)
}

/**
 * One attempt of a voice send for the retry policy; the refs are shared by every attempt.
 */
internal fun chatVoiceAttempt(
    repository: ChatRepository,
    snapshot: AccountSnapshot?,
    chatOid: String,
    clientMsgId: String,
    voiceOid: Ref.ObjectRef<String?>,
    uploaded: Ref.BooleanRef,
    audioFile: File,
    durationMs: Long,
    mimeType: String
): suspend (Int) -> Result<Message> = {
    val account = snapshot ?: throw AccountChangedException()
    repository.enqueueChatVoiceResult(account, chatOid, clientMsgId, voiceOid, uploaded, audioFile, durationMs, mimeType)
}
