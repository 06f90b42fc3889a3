/*
 * Runs one queued outgoing send for a single account. It checks that the snapshot still matches
 * the owner, caches the pending message, then calls deliver while a side coroutine marks the
 * message pending and emits an update if delivery lasts over a second. The outcome is either the
 * finalized sent message or the pending copy flagged failed. It is cached, and under
 * accountStateLock the local outgoing entry is removed on delivery or upserted otherwise.
 * requireAccountCurrent is checked around each phase, an account switch ends the run with
 * AccountChangedException, and stage callbacks, diagnostics and messageUpdates report progress.
 */
package sg.weltevio.next.data.repository

import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import sg.weltevio.next.domain.model.Message
import sg.weltevio.next.domain.model.isUnsentOutgoingFor

internal class QueuedSendCoroutine(
    private val repository: ChatRepository,
    private val account: ChatRepository.AccountSnapshot?,
    private val ownerId: String,
    private val optimistic: Message,
    private val chatOid: String,
    private val pending: Message,
    private val onStage: (String, String?) -> Unit,
    private val finalize: (Message) -> Message,
    private val clientMsgId: String,
    private val deliver: suspend (ChatRepository.AccountSnapshot, String) -> Result<Message>,
    private val onSent: (Message) -> Unit
) {
    suspend fun run(): Result<Message> {
        // A null snapshot or one for another owner fails before anything is cached.
        val currentAccount = account?.takeIf { it.ownerId == ownerId } ?: throw AccountChangedException()
        repository.requireAccountCurrent(currentAccount)
        repository.diagnostic("message_queue", "started", mapOf("source" to optimistic.type))
        repository.cacheMessageForAccount(currentAccount, chatOid, pending)
        repository.diagnostic("message_queue", "pending_persisted", mapOf("source" to optimistic.type))
        val persistedResult: Result<Message> = try {
            coroutineScope {
                // Shows the message as pending when delivery takes longer than a second.
                val progress = launch {
                    delay(1_000)
                    repository.requireAccountCurrent(currentAccount)
                    val pendingForDelivery = pending.copy(isPending = true)
                    val cached = repository.cacheMessageForAccount(currentAccount, chatOid, pendingForDelivery)
                    val state = repository
                    synchronized(state.accountStateLock) {
                        // The pending copy is shown locally only if owner and generation still
                        // match and the cache returned it still marked pending.
                        if (state.observedOwnerId == currentAccount.ownerId && state.accountGeneration == currentAccount.generation && cached.isPending) {
                            repository.upsertLocalOutgoingMessage(chatOid, cached)
                        }
                    }
                    repository.messageUpdates.emit(OutgoingPhotoUpdate(ownerId, chatOid, cached))
                }
                try {
                    deliver(currentAccount, clientMsgId)
                } finally {
                    // Cancelling and joining the progress job keeps a late pending mark from
                    // landing after delivery has finished or failed.
                    progress.cancelAndJoin()
                }
            }
        } catch (error: Exception) {
            repository.diagnostic(
                "message_queue",
                "interrupted",
                mapOf("phase" to error::class.java.simpleName)
            )
            // Reporting happens before the rethrow check, so a cancelled send still reaches
            // diagnostics and onStage.
            onStage("interrupted", error::class.java.simpleName)
            rethrowIfCancellation(error)
            Result.failure(error)
        }
        repository.requireAccountCurrent(currentAccount)
        // A success takes the finalize result with this clientMsgId and all status flags cleared;
        // any failure keeps the pending copy with isFailed set.
        val persisted = persistedResult.getOrNull()?.let { sent ->
            finalize(sent).copy(clientMsgId = clientMsgId, showPendingStatus = false, isPending = false, isFailed = false)
        } ?: pending.copy(showPendingStatus = false, isPending = false, isFailed = true)
        val cached = repository.cacheMessageForAccount(currentAccount, chatOid, persisted)
        // Success is judged from the cached copy rather than persistedResult, so the cache's
        // stored state decides the outcome.
        val delivered = !cached.isUnsentOutgoingFor(ownerId)
        repository.requireAccountCurrent(currentAccount)
        val state = repository
        var accountCurrent = true
        synchronized(state.accountStateLock) {
            if (state.observedOwnerId != currentAccount.ownerId || state.accountGeneration != currentAccount.generation) {
                accountCurrent = false
            } else {
                if (delivered) {
                    repository.removeLocalOutgoingMessage(chatOid, clientMsgId)
                } else {
                    repository.upsertLocalOutgoingMessage(chatOid, cached)
                }
                if (delivered) onSent(cached)
            }
        }
        // Thrown only after the lock is released.
        if (!accountCurrent) throw AccountChangedException()
        repository.diagnostic("message_queue", if (delivered) "sent_persisted" else "failed_persisted", mapOf("source" to optimistic.type))
        onStage("persisted", if (delivered) "success" else "failed")
        repository.messageUpdates.emit(OutgoingPhotoUpdate(ownerId, chatOid, cached))
        // The failure wraps the delivery error through userFacingSendError; that error is null
        // when deliver succeeded but the cached copy still counts as unsent.
        return if (delivered) Result.success(cached) else Result.failure(repository.userFacingSendError(persistedResult.exceptionOrNull()))
    }
}
