package sg.weltevio.next.data.repository

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import sg.weltevio.next.domain.model.Message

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
            repository.requireAccountCurrent(account)
            val pending = optimistic.copy(isPending = true)
            val cached = repository.cacheMessageForAccount(account, chatOid, pending)
            // Owner and generation are checked again under the lock, so a message cached for a
            // replaced account is not shown as pending.
            synchronized(repository.accountStateLock) {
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
            // The three-minute limit covers both preparing and sending. When it runs out, an
            // exception is thrown rather than a failed Result returned.
            withTimeout(180000L) {
                onStage("prepare", null)
                val payload = prepare() ?: return@withTimeout Result.failure(Exception("读取失败"))
                // Preparing may take long, so the account is checked again before sending.
                repository.requireAccountCurrent(account)
                repository.sendChatImageMessage(
                    oid = chatOid,
                    clientMsgId = clientMsgId,
                    payload = payload,
                    onOriginalSkipped = onOriginalSkipped
                ) { stage -> onStage(stage, null) }
            }
        } finally {
            // Cancelling and joining before returning means no pending update can be written or
            // emitted after the send has finished, failed or timed out.
            optimisticJob.cancelAndJoin()
        }
    }
}
