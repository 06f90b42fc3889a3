package sg.weltevio.next.data.repository

import kotlinx.coroutines.coroutineScope
import sg.weltevio.next.data.repository.ChatRepository.AccountSnapshot
import sg.weltevio.next.domain.model.Message
import sg.weltevio.next.domain.model.isUnsentOutgoingFor

/**
 * Sends one photo for an account, records the outcome in the message cache and the local outgoing
 * list, and reports each stage.
 */
private suspend fun ChatRepository.enqueueChatPhotoResult(
    account: AccountSnapshot?,
    ownerId: String,
    chatOid: String,
    optimistic: Message,
    clientMsgId: String,
    onStage: (String, String?) -> Unit,
    prepare: suspend () -> ChatImageUploadPayload?,
    onOriginalSkipped: () -> Unit,
    onSent: (Message) -> Unit
): Result<Message> {
    if (account == null || account.ownerId != ownerId) throw AccountChangedException()
    requireAccountCurrent(account)
    // The optimistic message is cached before uploading so it appears while the send runs.
    cacheMessageForAccount(account, chatOid, optimistic)
    val uploadResult = try {
        coroutineScope { sendPhotoResult(account, chatOid, optimistic, ownerId, onStage, prepare, clientMsgId, onOriginalSkipped) }
    } catch (error: Exception) {
        diagnostic("message_queue", "interrupted", mapOf("phase" to error::class.java.simpleName))
        // Diagnostics and the stage report run before rethrowIfCancellation so an interrupted send
        // is still reported.
        onStage("interrupted", error::class.java.simpleName)
        error.rethrowIfCancellation()
        Result.failure(error)
    }
    requireAccountCurrent(account)
    val finalMessage = uploadResult.getOrNull()
        ?.copy(clientMsgId = clientMsgId, outgoingPending = false, outgoingUploading = false, outgoingFailed = false)
        ?: optimistic.copy(outgoingPending = false, outgoingUploading = false, outgoingFailed = true)
    val storedMessage = cacheMessageForAccount(account, chatOid, finalMessage)
    // Success is judged on the cached copy, so the cache's stored state decides the outcome, not
    // only uploadResult.
    val success = !storedMessage.isUnsentOutgoingFor(ownerId)
    requireAccountCurrent(account)
    synchronized(accountStateLock) {
        // Rechecked under the lock so the outgoing list and onSent only change for the same
        // account generation the send started with.
        if (observedOwnerId != account.ownerId || accountGeneration != account.generation) {
            throw AccountChangedException()
        }
        if (success) removeLocalOutgoingMessage(chatOid, clientMsgId)
        else upsertLocalOutgoingMessage(chatOid, storedMessage)
        if (success) onSent(storedMessage)
    }
    diagnostic("message_queue", if (success) "sent_persisted" else "failed_persisted", mapOf("source" to optimistic.type))
    onStage("persisted", if (success) "success" else "failed")
    photoUpdates.emit(OutgoingPhotoUpdate(ownerId, chatOid, storedMessage))
    return if (success) Result.success(storedMessage)
    else Result.failure(uploadResult.exceptionOrNull() ?: Exception("发送失败"))
}
