/*
 * Sends a chat photo while keeping the local cache and outgoing list tied to the account that
 * started the send. The extension function caches the optimistic message and runs
 * EnqueueChatPhotoResult in a child coroutine scope. It then writes back a sent or failed copy and
 * emits it as an OutgoingPhotoUpdate. EnqueueChatPhotoResult runs a delayed pending-state job next
 * to the prepare-then-upload work. Writes to the outgoing list happen under accountStateLock and
 * only while owner and generation still match the snapshot.
 */
package sg.weltevio.next.data.repository

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import sg.weltevio.next.data.repository.ChatRepository.AccountSnapshot
import sg.weltevio.next.domain.model.Message
import sg.weltevio.next.domain.model.isUnsentOutgoingFor

internal class EnqueueChatPhotoResult(
    private val repository: ChatRepository,
    private val account: ChatRepository.AccountSnapshot,
    private val chatOid: String,
    private val optimistic: Message,
    private val ownerId: String,
    private val onStage: (String, String?) -> Unit,
    private val prepare: suspend () -> ChatImageUploadPayload?,
    private val clientMsgId: String,
    private val onOriginalSkipped: () -> Unit
) {
    suspend operator fun invoke(scope: CoroutineScope): Result<Message> {
        // Marks the message as pending only if sending is still running after a second.
        val optimisticJob = scope.launch {
            delay(1000L)
            // Rechecks the account because it may have changed during the delay.
            repository.requireAccountCurrent(account)
            val pending = optimistic.copy(isPending = true)
            val cached = repository.cacheMessageForAccount(account, chatOid, pending)
            synchronized(repository.accountStateLock) {
                // Owner and generation are checked again under the lock because caching ran
                // outside it. If the cache returns a copy that is no longer pending, the pending
                // entry is not upserted.
                if (
                    repository.observedOwnerId == account.ownerId &&
                    repository.accountGeneration == account.generation &&
                    cached.isPending
                ) {
                    repository.upsertLocalOutgoingMessage(chatOid, cached)
                }
            }
            repository.photoUpdates.emit(OutgoingPhotoUpdate(ownerId, chatOid, cached))
        }
        return try {
            // The 180000 ms limit is three minutes for prepare plus upload together.
            withTimeout(180000L) {
                onStage("prepare", null)
                // A null payload becomes a failure result rather than an exception, so the caller
                // stores the message as failed.
                val payload = prepare() ?: return@withTimeout Result.failure(Exception("读取失败"))
                repository.requireAccountCurrent(account)
                repository.sendChatImageMessage(
                    chatOid = chatOid,
                    clientMessageId = clientMsgId,
                    payload = payload,
                    onOriginalSkipped = onOriginalSkipped
                ) { stage -> onStage(stage, null) }
            }
        } finally {
            // Cancelling and joining stops the pending job from upserting or emitting a pending
            // copy after this call returns. That matters because the caller writes the final state
            // next.
            optimisticJob.cancelAndJoin()
        }
    }
}

internal suspend fun ChatRepository.enqueueChatPhotoResult(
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
    // The snapshot must belong to the same owner the caller passed in.
    if (account == null || account.ownerId != ownerId) throw AccountChangedException()
    requireAccountCurrent(account)
    cacheMessageForAccount(account, chatOid, optimistic)
    val uploadResult = try {
        coroutineScope {
            EnqueueChatPhotoResult(this@enqueueChatPhotoResult, account, chatOid, optimistic, ownerId, onStage, prepare, clientMsgId, onOriginalSkipped)(this)
        }
    } catch (error: Exception) {
        diagnostic("message_queue", "interrupted", mapOf("phase" to error::class.java.simpleName))
        onStage("interrupted", error::class.java.simpleName)
        // Diagnostics and the interrupted stage are reported before a cancellation is allowed to
        // propagate. Other errors become a failure result.
        error.rethrowIfCancellation()
        Result.failure(error)
    }
    requireAccountCurrent(account)
    // On success, the uploaded message gets this clientMsgId and cleared status flags. On any
    // failure, the optimistic message is marked isFailed instead.
    val finalMessage = uploadResult.getOrNull()
        ?.copy(clientMsgId = clientMsgId, isPending = false, showPendingStatus = false, isFailed = false)
        ?: optimistic.copy(isPending = false, showPendingStatus = false, isFailed = true)
    val storedMessage = cacheMessageForAccount(account, chatOid, finalMessage)
    // Success is judged from the copy the cache returned, not from the upload result alone.
    val success = !storedMessage.isUnsentOutgoingFor(ownerId)
    requireAccountCurrent(account)
    synchronized(accountStateLock) {
        if (observedOwnerId != account.ownerId || accountGeneration != account.generation) {
            throw AccountChangedException()
        }
        // A sent message leaves the local outgoing list. A failed one is upserted there so it
        // stays visible.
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
