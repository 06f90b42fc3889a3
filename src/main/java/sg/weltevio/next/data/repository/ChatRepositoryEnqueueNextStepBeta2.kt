/*
 * Sends a fixed text message to a chat registered for the owner. A pending local copy is cached,
 * recorded as outgoing and emitted on betaUpdates; then the server send runs, and its result, or a
 * failed copy of the pending message, takes its place. The account is checked before and after the
 * network call. Shared state changes under accountStateLock only while the observed owner and
 * generation still match the snapshot; otherwise AccountChangedException is thrown instead of
 * returning a Result.
 */
package sg.weltevio.next.data.repository

import java.util.Date

import kotlinx.coroutines.flow.first

import sg.weltevio.next.data.local.UserSession
import sg.weltevio.next.domain.model.Message
import sg.weltevio.next.domain.model.isUnsentOutgoingFor

internal class ChatRepositoryEnqueueNextStepBeta2(
        private val account: ChatRepository.AccountSnapshot?,
        private val owner: UserSession,
        private val repository: ChatRepository,
        private val chatOid: String,
        private val clientMsgId: String,
        private val onSent: (Message) -> Unit,
    ) {
    suspend fun invoke(): Result<Message> {
            // A null snapshot, a snapshot owned by another user, or a session that no longer
            // equals owner all throw rather than fail the Result.
            account ?: throw AccountChangedException()
            if (account.ownerId != owner.userOid) throw AccountChangedException()
            if (repository.userStore.session.first() != owner) throw AccountChangedException()
            repository.requireAccountCurrent(account)
            if (!repository.productAssistantChatStore.isRegistered(owner.userOid, chatOid)) {
                return Result.failure(IllegalStateException("请重新进入小客服后再试。"))
            }
            val nextStep = Message(
                oid = "local-$clientMsgId",
                userOid = owner.userOid,
                type = "text",
                text = "我要参与内测",
                payload = null,
                clientMsgId = clientMsgId,
                createdAt = Date(),
                isPending = true,
                isFailed = false
            )
            repository.cacheMessageForAccount(account, chatOid, nextStep)
            // The outgoing entry is written only if the repository still observes the snapshot's
            // owner and generation, so a stale send never touches another account's list.
            synchronized(repository.accountStateLock) {
                repository.takeIf { it.observedOwnerId == account.ownerId && it.accountGeneration == account.generation }
                    ?.upsertLocalOutgoingMessage(chatOid, nextStep)
            }
            repository.betaUpdates.emit(OutgoingPhotoUpdate(owner.userOid, chatOid, nextStep))

            val remote = repository.sendMessage(
                chatOid,
                clientMsgId,
                "text",
                "我要参与内测",
                owner = owner
            )
            // Rechecked after the suspending send, since the session may have changed while it
            // ran.
            repository.requireAccountCurrent(account)
            if (repository.userStore.session.first() != owner) throw AccountChangedException()

            // The server copy keeps the local clientMsgId. With no server message, the pending
            // copy is stored as failed instead.
            val finalMessage = remote.getOrNull()?.copy(clientMsgId = clientMsgId, isPending = false, showPendingStatus = false, isFailed = false)
                ?: nextStep.copy(isPending = false, showPendingStatus = false, isFailed = true)
            val finalStored = repository.cacheMessageForAccount(account, chatOid, finalMessage)
            // Whether the message counts as sent is read from the copy the cache returned, not
            // from remote directly.
            val sent = !finalStored.isUnsentOutgoingFor(owner.userOid)
            val committed = synchronized(repository.accountStateLock) {
                if (repository.observedOwnerId != account.ownerId || repository.accountGeneration != account.generation) return@synchronized false
                // A sent message leaves the local outgoing list and an unsent one replaces its
                // pending entry there. onSent runs while the lock is still held.
                if (sent) repository.removeLocalOutgoingMessage(chatOid, clientMsgId) else repository.upsertLocalOutgoingMessage(chatOid, finalStored)
                if (sent) onSent(finalStored)
                true
            }
            if (!committed) throw AccountChangedException()
            repository.betaUpdates.emit(OutgoingPhotoUpdate(owner.userOid, chatOid, finalStored))
            // A failed send returns the server's error when there is one, otherwise a generic
            // failure.
            return if (sent) Result.success(finalStored) else Result.failure(remote.exceptionOrNull() ?: IllegalStateException("发送失败，请点消息重试。"))
        }
}
