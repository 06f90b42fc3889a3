package sg.weltevio.next.data.repository

import java.io.File
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import retrofit2.HttpException
import sg.weltevio.next.data.api.ChatApi
import sg.weltevio.next.data.api.ProgressRequestBody
import sg.weltevio.next.data.local.CachedChatMessage
import sg.weltevio.next.data.local.CachedChatMessageDao
import sg.weltevio.next.data.local.ChatDictionaryDao
import sg.weltevio.next.data.local.ChatDictionaryEntity
import sg.weltevio.next.data.local.ChatDraftStore
import sg.weltevio.next.data.local.ChatListDao
import sg.weltevio.next.data.local.ChatListItemEntity
import sg.weltevio.next.data.local.FeedbackDiagnosticsStore
import sg.weltevio.next.data.local.FriendUpdateDao
import sg.weltevio.next.data.local.ProductAssistantChatStore
import sg.weltevio.next.data.local.UserSession
import sg.weltevio.next.data.local.UserStore
import sg.weltevio.next.data.local.toDomain
import sg.weltevio.next.data.model.BlockedUserDto
import sg.weltevio.next.data.model.BlockUserRequest
import sg.weltevio.next.data.model.ChatImageUploadCompleteRequest
import sg.weltevio.next.data.model.ChatPreferencesRequest
import sg.weltevio.next.data.model.ChatImageUploadInitRequest
import sg.weltevio.next.data.model.ChatImageUploadTargetDto
import sg.weltevio.next.data.model.ChatImageUploadVariantRequest
import sg.weltevio.next.data.model.ChatVoiceAudioRequest
import sg.weltevio.next.data.model.ChatVoiceUploadCompleteRequest
import sg.weltevio.next.data.model.ChatVoiceUploadInitRequest
import sg.weltevio.next.data.model.ChatVoiceUploadTargetDto
import sg.weltevio.next.data.model.CommentDiaryRequest
import sg.weltevio.next.data.model.DeleteChatRequest
import sg.weltevio.next.data.model.DeleteDiaryCommentRequest
import sg.weltevio.next.data.model.DiaryOwnerDto
import sg.weltevio.next.data.model.LikeDiaryRequest
import sg.weltevio.next.data.model.OpenChatRequest
import sg.weltevio.next.data.model.ReadChatRequest
import sg.weltevio.next.data.model.ReportUserRequest
import sg.weltevio.next.data.model.RevokeMessageRequest
import sg.weltevio.next.data.model.SearchMessagesRequest
import sg.weltevio.next.data.model.SendMessageRequest
import sg.weltevio.next.data.model.SendMessageResponse
import sg.weltevio.next.data.model.UnblockUserRequest
import sg.weltevio.next.domain.model.Chat
import sg.weltevio.next.domain.model.ChatMessage
import sg.weltevio.next.domain.model.ChatUserUpdate
import sg.weltevio.next.domain.model.CommentDraft
import sg.weltevio.next.domain.model.CommentSubmission
import sg.weltevio.next.domain.model.CommentSubmissionKey
import sg.weltevio.next.domain.model.LitOnlySummary
import sg.weltevio.next.domain.model.Message
import sg.weltevio.next.domain.model.MessageBootstrap
import sg.weltevio.next.domain.model.isUnsentOutgoingFor

/**
 * This constant is file-private, so only code in this file sees it.
 */
private const val CHAT_ERROR_EXIST = 0x05

/**
 * 聊天数据入口：会话列表、消息缓存、发送队列与拉黑/举报等服务端操作。
 * - 本地缓存按账号（ownerId）隔离；账号切换时 [accountGeneration] 递增，进行中的写入随之作废。
 * - 发送先写本地乐观消息，再按 [ChatSendRetryPolicy] 重试；最终失败的消息保留为失败状态。
 */
@OptIn(ExperimentalCoroutinesApi::class)
class ChatRepository(
    private val api: ChatApi,
    internal val chatListDao: ChatListDao,
    internal val chatDictionaryDao: ChatDictionaryDao,
    private val cachedChatMessageDao: CachedChatMessageDao,
    internal val friendUpdateDao: FriendUpdateDao,
    internal val userStore: UserStore,
    chatDraftStore: ChatDraftStore,
    internal val productAssistantChatStore: ProductAssistantChatStore,
    private val feedbackDiagnosticsStore: FeedbackDiagnosticsStore,
) {
    /** The owner and account generation a queued send started under. */
    data class AccountSnapshot(val ownerId: String, val generation: Long)

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    // Signed upload URLs carry their own credentials, so this client adds no Authorization header.
    private val cosUploadClient = OkHttpClient.Builder().build()

    /** Guards [observedOwnerId], [accountGeneration] and the local outgoing lists. */
    internal val accountStateLock = Any()
    internal var observedOwnerId: String? = null
        private set
    internal var accountGeneration: Long = 0L
        private set
    private val localOutgoingMessages = mutableMapOf<String, MutableList<Message>>()

    internal val messageUpdates = MutableSharedFlow<OutgoingPhotoUpdate>(extraBufferCapacity = 64)
    internal val photoUpdates = MutableSharedFlow<OutgoingPhotoUpdate>(extraBufferCapacity = 64)
    internal val betaUpdates = MutableSharedFlow<OutgoingPhotoUpdate>(extraBufferCapacity = 64)

    private val outgoingSends = OutgoingSendRegistry<Result<Message>>(scope)
    private val nextStepBetaSends = NextStepBetaSendRegistry<Result<Message>>(scope)
    private val commentSubmissions = CommentSubmissionCoordinator(scope, chatDraftStore.commentSubmissions)

    /** The signed-in owner's chats from the local cache; an empty list while signed out. */
    val allChats: Flow<List<Chat>> = userStore.userOid.distinctUntilChanged()
        .transformLatest { ChatRepositorySpecialFlatMapLatest1(this@ChatRepository).invoke(this, it) }

    /** The signed-in owner's friend updates from the local cache; an empty list while signed out. */
    val allUpdates: Flow<List<ChatUserUpdate>> = userStore.userOid.distinctUntilChanged()
        .transformLatest { ChatRepositorySpecialFlatMapLatest2(this@ChatRepository).invoke(this, it) }

    /** The lit-only summary of the last chat-list load; null before the first. */
    val litOnlySummary = MutableStateFlow<LitOnlySummary?>(null)

    val commentSubmissionStates: StateFlow<Map<CommentSubmissionKey, CommentSubmission>> =
        commentSubmissions.states

    // ── Account state ────────────────────────────────────────────────────────────────────────

    /**
     * Drops every in-memory trace of the signed-out account and cancels its sends; the Room cache
     * is kept, since its rows are keyed by owner.
     */
    fun clearAccountMemoryState() {
        synchronized(accountStateLock) {
            observedOwnerId = null
            accountGeneration += 1
            localOutgoingMessages.clear()
        }
        litOnlySummary.value = null
        outgoingSends.cancelAll()
        nextStepBetaSends.cancelAll()
        commentSubmissions.cancelForAccountChange()
    }

    /** A different owner starts a new generation, so sends of the previous one can no longer commit. */
    fun activateAccountMemoryState(userOid: String) {
        synchronized(accountStateLock) {
            if (observedOwnerId == userOid) return
            observedOwnerId = userOid
            accountGeneration += 1
            localOutgoingMessages.clear()
        }
    }

    /**
     * The stored session's owner with the current generation, or null when signed out or when the
     * stored owner is not the observed one. A session kept from an earlier run is adopted here,
     * because nothing activates it at start.
     */
    internal suspend fun accountSnapshot(): AccountSnapshot? {
        val ownerId = userStore.userOid.first()?.takeIf { it.isNotBlank() } ?: return null
        return synchronized(accountStateLock) {
            if (observedOwnerId == null) observedOwnerId = ownerId
            if (observedOwnerId != ownerId) null else AccountSnapshot(ownerId, accountGeneration)
        }
    }

    internal suspend fun requireAccountCurrent(account: AccountSnapshot) {
        if (!isAccountCurrent(account)) throw AccountChangedException()
    }

    private suspend fun isAccountCurrent(account: AccountSnapshot): Boolean {
        val current = synchronized(accountStateLock) {
            observedOwnerId == account.ownerId && accountGeneration == account.generation
        }
        return current && userStore.userOid.first() == account.ownerId
    }

    private suspend fun requireAccount(): AccountSnapshot = accountSnapshot() ?: throw AccountChangedException()

    // ── Chat list ────────────────────────────────────────────────────────────────────────────

    /**
     * Loads the first page of the chat list and replaces the owner's cached list with it. Without
     * [forceRefresh] a non-empty cached list is returned as it is.
     */
    suspend fun getChatsV2(forceRefresh: Boolean): Result<List<Chat>> = try {
        val account = requireAccount()
        val cached = if (forceRefresh) emptyList() else cachedChats(account.ownerId)
        if (cached.isNotEmpty()) {
            Result.success(cached)
        } else {
            val response = api.getChatsV2()
            val data = response.data
            if (response.code != 0) {
                Result.failure(Exception(response.msg))
            } else if (data.error != 0) {
                Result.failure(Exception(data.msg))
            } else {
                val chats = data.chats.map { it.toDomain(account.ownerId) }
                requireAccountCurrent(account)
                chatDictionaryDao.upsertChatDictionaries(chats.map { it.toDictionaryEntity() })
                chatListDao.replaceChatList(account.ownerId, chats.map { it.toListItemEntity() })
                data.updates?.let { updates ->
                    friendUpdateDao.updateFriendUpdates(account.ownerId, updates.map { it.toDomain(account.ownerId) })
                }
                litOnlySummary.value = data.litOnlySummary?.toDomain(account.ownerId)
                Result.success(chats)
            }
        }
    } catch (e: Exception) {
        e.rethrowIfCancellation()
        Result.failure(e)
    }

    /**
     * One page of the chat list (of the lit-only chats with [litOnly]) from [offset]; it joins the
     * owner's cache, and the page's lit-only summary replaces the last one.
     */
    suspend fun getChatsPage(offset: Int, unreadOnly: Boolean, litOnly: Boolean): Result<List<Chat>> = try {
        val account = requireAccount()
        val response = api.getChatsV2(offset = offset, unreadOnly = unreadOnly, mode = if (litOnly) "lit" else "normal")
        val data = response.data
        if (response.code != 0) {
            Result.failure(Exception(response.msg))
        } else if (data.error != 0) {
            Result.failure(Exception(data.msg))
        } else {
            val chats = data.chats.map { it.toDomain(account.ownerId) }
            requireAccountCurrent(account)
            chatDictionaryDao.upsertChatDictionaries(chats.map { it.toDictionaryEntity() })
            chatListDao.insertChatListItems(chats.map { it.toListItemEntity() })
            data.litOnlySummary?.let { litOnlySummary.value = it.toDomain(account.ownerId) }
            Result.success(chats)
        }
    } catch (e: Exception) {
        e.rethrowIfCancellation()
        Result.failure(e)
    }

    /** Pins or mutes a chat (a null value is left as it is); the cached row takes the server's copy. */
    suspend fun updateChatPreferences(chatOid: String, isPinned: Boolean?, isMuted: Boolean?): Result<Chat> = try {
        val account = requireAccount()
        val response = api.updateChatPreferences(ChatPreferencesRequest(chatOid, isPinned, isMuted))
        val chat = response.data.takeIf { response.code == 0 }?.chat
        if (response.code != 0) {
            Result.failure(Exception(response.msg))
        } else if (response.data.error != 0 || chat == null) {
            Result.failure(Exception(response.data.msg))
        } else {
            requireAccountCurrent(account)
            val updated = chat.toDomain(account.ownerId)
            cacheOpenedChat(updated)
            Result.success(updated)
        }
    } catch (e: Exception) {
        e.rethrowIfCancellation()
        Result.failure(e)
    }

    /** Marks every lit-only chat read on the server. */
    suspend fun readLikesOnly(): Result<Unit> = try {
        val response = api.readLikesOnly()
        if (response.code != 0) Result.failure(Exception(response.msg))
        else if (response.data.error != 0) Result.failure(Exception(response.data.msg))
        else Result.success(Unit)
    } catch (e: Exception) {
        e.rethrowIfCancellation()
        Result.failure(e)
    }

    /** Clears the chat's history on this device; the server keeps it. */
    suspend fun clearCachedMessages(chatOid: String) {
        val account = accountSnapshot() ?: return
        cachedChatMessageDao.clearMessagesByChat(account.ownerId, chatOid)
    }

    private suspend fun cachedChats(ownerId: String): List<Chat> {
        val dictionaries = chatDictionaryDao.getChatDictionariesSnapshotByOwner(ownerId).associateBy { it.chatOid }
        return chatListDao.getChatListSnapshotByOwner(ownerId).mapNotNull { row ->
            dictionaries[row.chatOid]?.let { toChat(row, it) }
        }
    }

    /** The cached chat of the signed-in owner, or null when it is not cached. */
    suspend fun getChat(chatOid: String): Chat? {
        val account = accountSnapshot() ?: return null
        val row = chatListDao.getChatListItem(account.ownerId, chatOid) ?: return null
        val dictionary = chatDictionaryDao.getChatDictionary(account.ownerId, chatOid) ?: return null
        return toChat(row, dictionary)
    }

    /** Stores a chat opened outside the list (search result, assistant session) for its owner. */
    suspend fun cacheOpenedChat(chat: Chat) {
        chatDictionaryDao.upsertChatDictionaries(listOf(chat.toDictionaryEntity()))
        chatListDao.insertChatListItems(listOf(chat.toListItemEntity()))
    }

    /** Opens (or reuses) the one-to-one chat with [friendOid] and caches it. */
    suspend fun openChat(friendOid: String): Result<Chat> = try {
        val account = requireAccount()
        val response = api.openChat(OpenChatRequest(targetUserOid = friendOid))
        val data = response.data
        val chat = data.chat
        if (response.code != 0) {
            Result.failure(Exception(response.msg))
        } else if (data.error != 0 || chat == null) {
            Result.failure(Exception(data.msg))
        } else {
            requireAccountCurrent(account)
            val opened = chat.toDomain(account.ownerId)
            cacheOpenedChat(opened)
            Result.success(opened)
        }
    } catch (e: Exception) {
        e.rethrowIfCancellation()
        Result.failure(e)
    }

    suspend fun deleteChat(chatOid: String): Result<Unit> = try {
        val account = requireAccount()
        val response = api.deleteChat(DeleteChatRequest(chatOid))
        if (response.code != 0) {
            Result.failure(Exception(response.msg))
        } else if (response.data.error != 0) {
            Result.failure(Exception(response.data.msg))
        } else {
            requireAccountCurrent(account)
            chatListDao.deleteChatListItem(account.ownerId, chatOid)
            chatDictionaryDao.deleteChatDictionary(account.ownerId, chatOid)
            Result.success(Unit)
        }
    } catch (e: Exception) {
        e.rethrowIfCancellation()
        Result.failure(e)
    }

    /**
     * Marks the chat read on the server, then clears the cached row's unread state. Lit-only chats
     * get the extra attempts of [ChatReadSyncPolicy].
     */
    suspend fun readChat(chatOid: String, lastReadMessageOid: String): Result<Unit> {
        val account = accountSnapshot() ?: return Result.failure(AccountChangedException())
        val row = chatListDao.getChatListItem(account.ownerId, chatOid)
        var result: Result<Unit> = Result.failure(IllegalStateException("已读同步失败"))
        for (delayMillis in ChatReadSyncPolicy.retryDelaysMillis(row?.isLitOnly == true)) {
            if (delayMillis > 0) delay(delayMillis)
            result = try {
                val response = api.readChat(ReadChatRequest(chatOid, lastReadMessageOid))
                if (response.code != 0) Result.failure(Exception(response.msg))
                else if (response.data.error != 0) Result.failure(Exception(response.data.msg))
                else Result.success(Unit)
            } catch (e: Exception) {
                e.rethrowIfCancellation()
                Result.failure(e)
            }
            if (result.isSuccess) break
        }
        if (result.isSuccess && row != null && isAccountCurrent(account)) {
            chatListDao.insertChatListItems(
                listOf(row.copy(lastReadMessageOid = lastReadMessageOid, unread = false, unreadCount = 0))
            )
        }
        return result
    }

    /**
     * Writes the newest message the detail screen showed into the chat's list row when the screen
     * closes. Runs on the repository's own scope, because the screen is already gone.
     */
    fun schedulePatchChatListRowFromDetailSnapshot(ownerId: String, chatOid: String, messages: List<Message>) {
        val latest = messages.filter { !it.isFailed }.maxByOrNull { it.createdAt } ?: return
        scope.launch {
            val account = accountSnapshot()?.takeIf { it.ownerId == ownerId } ?: return@launch
            val row = chatListDao.getChatListItem(ownerId, chatOid) ?: return@launch
            val dictionary = chatDictionaryDao.getChatDictionary(ownerId, chatOid) ?: return@launch
            if (!isAccountCurrent(account)) return@launch
            chatDictionaryDao.upsertChatDictionaries(
                listOf(
                    dictionary.copy(
                        lastMessage = ChatMessage(
                            oid = latest.oid,
                            type = latest.type,
                            preview = latest.text,
                            createdAt = latest.createdAt,
                            userOid = latest.userOid,
                            text = latest.text,
                            payload = latest.payload,
                            status = latest.status,
                        )
                    )
                )
            )
            chatListDao.insertChatListItems(
                listOf(row.copy(lastMessageAt = latest.createdAt.time / 1000, unread = false, unreadCount = 0))
            )
        }
    }

    // ── Messages ─────────────────────────────────────────────────────────────────────────────

    /**
     * The chat's opening windows: the latest page and the page around [unreadAnchorOid] (the first
     * unread message when null). Both are cached for the signed-in owner.
     */
    suspend fun getMessagesBootstrap(chatOid: String, unreadAnchorOid: String? = null): Result<MessageBootstrap> = try {
        val account = requireAccount()
        val response = api.getMessagesBootstrap(chatOid, unreadAnchorOid = unreadAnchorOid)
        val data = response.data
        if (response.code != 0) {
            Result.failure(Exception(response.msg))
        } else if (data.error != 0) {
            Result.failure(Exception(data.msg))
        } else {
            val bootstrap = data.toDomain()
            requireAccountCurrent(account)
            val messages = bootstrap.latestWindow.messages + bootstrap.unreadWindow.messages
            cachedChatMessageDao.upsertMessages(messages.map { it.toCached(account.ownerId, chatOid) })
            Result.success(bootstrap)
        }
    } catch (e: Exception) {
        e.rethrowIfCancellation()
        Result.failure(e)
    }

    /**
     * Messages after [afterOid] (or the page before [beforeOid]) from the server; they are cached
     * for the signed-in owner.
     */
    suspend fun getMessages(chatOid: String, afterOid: String? = null, beforeOid: String? = null): Result<List<Message>> = try {
        val account = requireAccount()
        val response = api.getMessages(chatOid, after = afterOid, before = beforeOid)
        val data = response.data
        if (response.code != 0) {
            Result.failure(Exception(response.msg))
        } else if (data.error != 0) {
            Result.failure(Exception(data.msg))
        } else {
            val messages = data.messages.map { it.toDomain() }
            requireAccountCurrent(account)
            cachedChatMessageDao.upsertMessages(messages.map { it.toCached(account.ownerId, chatOid) })
            Result.success(messages)
        }
    } catch (e: Exception) {
        e.rethrowIfCancellation()
        Result.failure(e)
    }

    /** Caches a message for the signed-in owner; returns the stored copy, or null when signed out. */
    suspend fun cacheMessage(chatOid: String, message: Message): Message? {
        val account = accountSnapshot() ?: return null
        return cacheMessageForAccount(account, chatOid, message)
    }

    /**
     * Stores [message] under the account's owner and returns the row as stored. An unsent copy
     * never replaces a confirmed row (see [CachedChatMessageDao.upsertOutgoingMessage]), so the
     * returned copy may be the confirmed one.
     */
    internal suspend fun cacheMessageForAccount(account: AccountSnapshot, chatOid: String, message: Message): Message {
        requireAccountCurrent(account)
        val row = message.toCached(account.ownerId, chatOid)
        if (message.isUnsentOutgoingFor(account.ownerId)) {
            cachedChatMessageDao.upsertOutgoingMessage(row)
        } else {
            cachedChatMessageDao.upsertMessage(row)
        }
        return cachedChatMessageDao.getMessage(account.ownerId, chatOid, row.cacheKey)?.toDomain() ?: message
    }

    /** Revokes one of the owner's messages; the result is the server copy with its new status. */
    suspend fun revokeMessage(chatOid: String, messageOid: String): Result<Message> = try {
        val account = requireAccount()
        val response = api.revokeMessage(RevokeMessageRequest(chatOid, messageOid))
        val data = response.data
        val message = data.message
        if (response.code != 0) {
            Result.failure(Exception(response.msg))
        } else if (data.error != 0 || message == null) {
            Result.failure(Exception(data.msg))
        } else {
            val revoked = message.toDomain()
            cacheMessageForAccount(account, chatOid, revoked)
            Result.success(revoked)
        }
    } catch (e: Exception) {
        e.rethrowIfCancellation()
        Result.failure(e)
    }

    /** Drops a failed outgoing message from the cache and from the in-memory outgoing list. */
    suspend fun deleteFailedOutgoingMessage(chatOid: String, message: Message): Boolean {
        val account = accountSnapshot() ?: return false
        val row = message.toCached(account.ownerId, chatOid)
        val deleted = cachedChatMessageDao.deleteFailedOutgoingMessage(account.ownerId, chatOid, row.cacheKey) > 0
        message.clientMsgId?.let { clientMsgId ->
            synchronized(accountStateLock) { removeLocalOutgoingMessage(chatOid, clientMsgId) }
        }
        return deleted
    }

    /** Message hits for [query], newest first, with the cursor of the next page. */
    suspend fun searchMessages(
        query: String,
        chatOid: String? = null,
        before: String? = null,
        startDate: String? = null,
        endDate: String? = null,
    ): Result<Pair<List<Pair<Chat, Message>>, String?>> = try {
        val account = requireAccount()
        val response = api.searchMessages(SearchMessagesRequest(query, chatOid, before, startDate = startDate, endDate = endDate))
        val data = response.data
        if (response.code != 0) {
            Result.failure(Exception(response.msg))
        } else if (data.error != 0) {
            Result.failure(Exception(data.msg))
        } else {
            Result.success(data.results.map { it.chat.toDomain(account.ownerId) to it.message.toDomain() } to data.nextBefore)
        }
    } catch (e: Exception) {
        e.rethrowIfCancellation()
        Result.failure(e)
    }

    /** The chat's outgoing messages still held in memory (pending or failed sends). */
    internal fun localOutgoingMessages(chatOid: String): List<Message> =
        synchronized(accountStateLock) { localOutgoingMessages[chatOid]?.toList().orEmpty() }

    /** Removes the chat's pending and failed outgoing messages, cached and in memory. */
    suspend fun clearUnsentOutgoingMessages(chatOid: String) {
        val account = accountSnapshot() ?: return
        cachedChatMessageDao.clearUnsentOutgoingMessages(account.ownerId, chatOid)
        synchronized(accountStateLock) {
            if (observedOwnerId == account.ownerId && accountGeneration == account.generation) {
                localOutgoingMessages.remove(chatOid)
            }
        }
    }

    /** Drops local outgoing copies that the server list now holds, matched by client message id. */
    fun reconcileLocalOutgoingMessages(chatOid: String, fetched: List<Message>) {
        val sentIds = fetched.mapNotNull { it.clientMsgId }.toSet()
        synchronized(accountStateLock) {
            localOutgoingMessages[chatOid]?.removeAll { it.clientMsgId in sentIds }
        }
    }

    /** Callers hold [accountStateLock]. */
    internal fun upsertLocalOutgoingMessage(chatOid: String, message: Message) {
        val list = localOutgoingMessages.getOrPut(chatOid) { mutableListOf() }
        list.removeAll { it.clientMsgId == message.clientMsgId }
        list.add(message)
    }

    /** Callers hold [accountStateLock]. */
    internal fun removeLocalOutgoingMessage(chatOid: String, clientMsgId: String) {
        localOutgoingMessages[chatOid]?.removeAll { it.clientMsgId == clientMsgId }
    }

    // ── Sending ──────────────────────────────────────────────────────────────────────────────

    /**
     * One send of a text (or any non-upload) message. [owner] pins the request to that session's
     * token instead of the stored one.
     */
    suspend fun sendMessage(
        chatOid: String,
        clientId: String,
        messageType: String,
        content: String?,
        extra: Map<String, Any?>? = null,
        owner: UserSession? = null,
    ): Result<Message> = try {
        val response = api.sendMessage(
            SendMessageRequest(chatOid, clientId, messageType, content, extra),
            authorization = owner?.let { "token ${it.token}" }
        )
        Result.success(sentMessage(response.code, response.msg, response.data))
    } catch (e: Exception) {
        e.rethrowIfCancellation()
        Result.failure(e)
    }

    /** The server copy of a sent message; error 5 means this client id was already delivered. */
    private fun sentMessage(code: Int, msg: String, data: SendMessageResponse): Message {
        if (code != 0) throw Exception(msg)
        if (data.error == CHAT_ERROR_EXIST) throw ChatMessageExistsException(data.msg)
        if (data.error != 0) throw Exception(data.msg)
        return data.message?.toDomain() ?: throw Exception(data.msg.ifBlank { "发送失败" })
    }

    /**
     * Queues a text (or sticker) message: the optimistic copy is cached at once, sending follows
     * [ChatSendRetryPolicy.TEXT], and a send that still fails is kept as a failed message. A second
     * call with the same client message id (a retry of a failed message) joins a send still running.
     */
    suspend fun enqueueChatMessage(
        chatOid: String,
        optimistic: Message,
        onStage: (String, String?) -> Unit = { _, _ -> },
        onSent: (Message) -> Unit = {},
    ): Result<Message> {
        val clientMsgId = requireNotNull(optimistic.clientMsgId)
        val account = accountSnapshot()
        return outgoingSends.start(clientMsgId) {
            QueuedSendCoroutine(
                repository = this,
                account = account,
                ownerId = optimistic.userOid,
                optimistic = optimistic,
                chatOid = chatOid,
                pending = optimistic.copy(isPending = false, showPendingStatus = false, isFailed = false),
                onStage = onStage,
                finalize = { it },
                clientMsgId = clientMsgId,
                deliver = { snapshot, id ->
                    val result = ChatSendRetryPolicy.TEXT.execute(onRetry = retryStage(onStage)) {
                        requireAccountCurrent(snapshot)
                        sendMessage(chatOid, id, optimistic.type, optimistic.text, optimistic.payload)
                    }
                    recoverExistingMessage(result, snapshot, chatOid, id)
                },
                onSent = onSent,
            ).run()
        }.await()
    }

    /** Queues a voice message; uploading and confirming follow [ChatSendRetryPolicy.VOICE]. */
    suspend fun enqueueChatVoice(
        chatOid: String,
        optimistic: Message,
        audioFile: File,
        durationMs: Long,
        mimeType: String,
        onStage: (String, String?) -> Unit = { _, _ -> },
        onSent: (Message) -> Unit = {},
    ): Result<Message> {
        val clientMsgId = requireNotNull(optimistic.clientMsgId)
        val account = accountSnapshot()
        val voice = ChatRepositoryEnqueueChatVoice4(audioFile, this, onStage, chatOid, durationMs, mimeType)
        return outgoingSends.start(clientMsgId) {
            QueuedSendCoroutine(
                repository = this,
                account = account,
                ownerId = optimistic.userOid,
                optimistic = optimistic,
                chatOid = chatOid,
                pending = optimistic.copy(isPending = false, showPendingStatus = false, isFailed = false),
                onStage = onStage,
                finalize = { it },
                clientMsgId = clientMsgId,
                deliver = { snapshot, id -> voice(snapshot, id) },
                onSent = onSent,
            ).run()
        }.await()
    }

    /** Queues a photo message; [prepare] compresses the picked image into its upload variants. */
    suspend fun enqueueChatPhoto(
        chatOid: String,
        optimistic: Message,
        prepare: suspend () -> ChatImageUploadPayload?,
        onStage: (String, String?) -> Unit = { _, _ -> },
        onOriginalSkipped: () -> Unit = {},
        onSent: (Message) -> Unit = {},
    ): Result<Message> {
        val clientMsgId = requireNotNull(optimistic.clientMsgId)
        val account = accountSnapshot()
        return outgoingSends.start(clientMsgId) {
            enqueueChatPhotoResult(
                account, optimistic.userOid, chatOid, optimistic, clientMsgId,
                onStage, prepare, onOriginalSkipped, onSent
            )
        }.await()
    }

    /**
     * Sends "我要参与内测" into the assistant chat after the NextStep page returned. The page's
     * session key must still match the stored session; each request id is sent once.
     */
    suspend fun enqueueNextStepBeta(
        ownerOid: String,
        chatOid: String,
        requestId: String,
        sessionKey: String,
        onSent: (Message) -> Unit = {},
    ): Result<Message> {
        val owner = userStore.session.first()
            ?.takeIf { it.userOid == ownerOid && nextStepSessionKey(it) == sessionKey }
            ?: throw AccountChangedException()
        val account = accountSnapshot()
        return nextStepBetaSends.start("$ownerOid:$chatOid:$requestId") {
            ChatRepositoryEnqueueNextStepBeta2(account, owner, this, chatOid, requestId, onSent).invoke()
        }.await()
    }

    /** Reports each scheduled retry to the diagnostics and to the sender's stage callback. */
    internal fun retryStage(onStage: (String, String) -> Unit): (Int, Throwable, Long) -> Unit =
        { failedAttempt, error, delayMillis ->
            diagnostic(
                "message_queue",
                "retry_scheduled",
                mapOf(
                    "attempt" to failedAttempt.toString(),
                    "phase" to error::class.java.simpleName,
                    "delay_ms" to delayMillis.toString()
                )
            )
            onStage("retry", error::class.java.simpleName)
        }

    /**
     * A send rejected because its client id already exists was delivered by an earlier attempt:
     * the server copy is looked up and returned as the result.
     */
    internal suspend fun recoverExistingMessage(
        result: Result<Message>,
        account: AccountSnapshot,
        chatOid: String,
        clientMsgId: String,
    ): Result<Message> {
        if (result.exceptionOrNull() !is ChatMessageExistsException) return result
        val existing = getMessages(chatOid).getOrNull()?.lastOrNull { it.clientMsgId == clientMsgId }
        requireAccountCurrent(account)
        return existing?.let { Result.success(it) } ?: result
    }

    /** Network and server faults read as a retryable send failure; server refusals keep their text. */
    internal fun userFacingSendError(error: Throwable?): Throwable = when (error) {
        null, is IOException, is HttpException -> Exception("发送失败，请点消息重试")
        else -> error
    }

    internal fun diagnostic(name: String, result: String, metadata: Map<String, String> = emptyMap()) {
        runCatching { feedbackDiagnosticsStore.record("chat", name, result, metadata) }
    }

    // ── Photo and voice uploads ──────────────────────────────────────────────────────────────

    /** The upload request of each variant, keyed by kind; the original only when present. */
    fun buildChatImageUploadMeta(payload: ChatImageUploadPayload): Map<String, ChatImageUploadVariantRequest> =
        listOfNotNull(
            "thumbnail" to payload.thumbnail,
            "preview" to payload.preview,
            payload.original?.let { "original" to it }
        ).associate { (kind, variant) ->
            kind to ChatImageUploadVariantRequest(variant.mimeType, variant.bytes.size, variant.width, variant.height)
        }

    /**
     * Sends a photo: signed uploads for each variant the server asks for, then completion. When
     * the server does not allow the original, [onOriginalSkipped] runs and the original stays local.
     */
    suspend fun sendChatImageMessage(
        chatOid: String,
        clientMessageId: String,
        payload: ChatImageUploadPayload,
        onOriginalSkipped: () -> Unit = {},
        onStage: (String) -> Unit = {},
    ): Result<Message> = try {
        onStage("init")
        val init = api.initChatImageUpload(
            ChatImageUploadInitRequest(
                chatOid = chatOid,
                clientMsgId = clientMessageId,
                uploads = buildChatImageUploadMeta(payload),
                requestOriginal = payload.original != null
            )
        )
        if (init.code != 0) throw Exception(init.msg)
        if (init.data.error == CHAT_ERROR_EXIST) throw ChatMessageExistsException(init.data.msg)
        if (init.data.error != 0) throw Exception(init.data.msg)
        val imageOid = init.data.imageOid ?: throw Exception(init.data.msg.ifBlank { "发送失败" })
        if (payload.original != null && !init.data.originalAllowed) onOriginalSkipped()
        val uploadedKinds = ArrayList<String>()
        for (upload in init.data.uploads) {
            val variant = when (upload.kind.lowercase()) {
                "thumbnail" -> payload.thumbnail
                "preview" -> payload.preview
                "original" -> payload.original?.takeIf { init.data.originalAllowed }
                else -> null
            } ?: continue
            onStage("upload_${upload.kind.lowercase()}")
            uploadSignedChatImageVariant(upload, variant) { _ -> }
            uploadedKinds.add(upload.kind)
        }
        onStage("complete")
        val complete = api.completeChatImageUpload(
            ChatImageUploadCompleteRequest(chatOid, clientMessageId, imageOid, uploadedKinds)
        )
        Result.success(sentMessage(complete.code, complete.msg, complete.data))
    } catch (e: Exception) {
        e.rethrowIfCancellation()
        Result.failure(e)
    }

    /** PUTs one image variant to its signed URL with the headers the server gave. */
    suspend fun uploadSignedChatImageVariant(
        upload: ChatImageUploadTargetDto,
        variant: ChatImageVariantPayload,
        onProgress: (Float) -> Unit,
    ) {
        withContext(Dispatchers.IO) {
            val body = ProgressRequestBody(variant.mimeType.toMediaTypeOrNull(), variant.bytes, onProgress)
            val request = Request.Builder()
                .url(upload.uploadUrl)
                .method(upload.method.uppercase().ifBlank { "PUT" }, body)
                .apply { upload.headers.orEmpty().forEach { (name, value) -> header(name, value) } }
                .build()
            cosUploadClient.newCall(request).execute().use { response ->
                if (!response.isSuccessful) throw IOException("图片上传失败 (${response.code})")
            }
        }
    }

    /** Returns the voice oid and its signed upload target. */
    internal suspend fun initChatVoiceUpload(
        chatOid: String,
        clientMsgId: String,
        audioFile: File,
        durationMs: Long,
        mimeType: String,
    ): Pair<String, ChatVoiceUploadTargetDto> {
        val response = api.initChatVoiceUpload(
            ChatVoiceUploadInitRequest(chatOid, clientMsgId, ChatVoiceAudioRequest(mimeType, audioFile.length()), durationMs)
        )
        if (response.code != 0) throw Exception(response.msg)
        val data = response.data
        if (data.error == CHAT_ERROR_EXIST) throw ChatMessageExistsException(data.msg)
        if (data.error != 0) throw Exception(data.msg)
        val voiceOid = data.voiceOid ?: throw Exception(data.msg.ifBlank { "录音上传失败" })
        val upload = data.upload ?: throw Exception(data.msg.ifBlank { "录音上传失败" })
        return voiceOid to upload
    }

    internal suspend fun uploadSignedVoice(target: ChatVoiceUploadTargetDto, audioFile: File, mimeType: String) {
        withContext(Dispatchers.IO) {
            val request = Request.Builder()
                .url(target.url)
                .put(audioFile.asRequestBody(mimeType.toMediaTypeOrNull()))
                .apply { target.headers.orEmpty().forEach { (name, value) -> header(name, value) } }
                .build()
            cosUploadClient.newCall(request).execute().use { response ->
                if (!response.isSuccessful) throw IOException("录音上传失败 (${response.code})")
            }
        }
    }

    internal suspend fun completeChatVoiceUpload(chatOid: String, clientMsgId: String, voiceOid: String): Message {
        val response = api.completeChatVoiceUpload(ChatVoiceUploadCompleteRequest(chatOid, clientMsgId, voiceOid))
        return sentMessage(response.code, response.msg, response.data)
    }

    // ── Users and diaries ────────────────────────────────────────────────────────────────────

    suspend fun blockUser(targetUserOid: String, reason: String, detail: String?): Result<Unit> = try {
        val response = api.blockUser(BlockUserRequest(targetUserOid, reason, detail))
        if (response.code != 0) Result.failure(Exception(response.msg))
        else if (response.data.error != 0) Result.failure(Exception(response.data.msg))
        else Result.success(Unit)
    } catch (e: Exception) {
        e.rethrowIfCancellation()
        Result.failure(e)
    }

    /** The users the signed-in account has blocked, newest first as the server sends them. */
    suspend fun listBlocks(): Result<List<BlockedUserDto>> = try {
        val response = api.listBlocks()
        if (response.code != 0) Result.failure(Exception(response.msg))
        else if (response.data.error != 0) Result.failure(Exception(response.data.msg))
        else Result.success(response.data.blocks)
    } catch (e: Exception) {
        e.rethrowIfCancellation()
        Result.failure(e)
    }

    suspend fun unblockUser(targetUserOid: String): Result<Unit> = try {
        val response = api.unblockUser(UnblockUserRequest(targetUserOid))
        if (response.code != 0) Result.failure(Exception(response.msg))
        else if (response.data.error != 0) Result.failure(Exception(response.data.msg))
        else Result.success(Unit)
    } catch (e: Exception) {
        e.rethrowIfCancellation()
        Result.failure(e)
    }

    /** Returns the report oid the server gave, if any. */
    suspend fun reportUser(
        targetUserOid: String,
        reason: String,
        detail: String,
        source: String,
        chatOid: String? = null,
        matchedDiaryOid: String? = null,
        momentOid: String? = null,
        matchedContent: String? = null,
    ): Result<String?> = try {
        val response = api.reportUser(
            ReportUserRequest(
                targetUserOid = targetUserOid,
                reason = reason,
                detail = detail,
                source = source,
                diaryOid = matchedDiaryOid,
                chatOid = chatOid,
                momentOid = momentOid,
                diaryContent = matchedContent
            )
        )
        if (response.code != 0) Result.failure(Exception(response.msg))
        else if (response.data.error != 0) Result.failure(Exception(response.data.msg))
        else Result.success(response.data.reportOid)
    } catch (e: Exception) {
        e.rethrowIfCancellation()
        Result.failure(e)
    }

    /** Lights a diary; the result carries the owner the server revealed, if any. */
    suspend fun likeDiary(
        matchedDiaryOwnerOid: String,
        matchedDiaryOid: String,
        momentOid: String? = null,
    ): Result<DiaryOwnerDto?> = try {
        val response = api.likeDiary(LikeDiaryRequest(matchedDiaryOwnerOid, matchedDiaryOid, momentOid))
        if (response.code != 0) Result.failure(Exception(response.msg))
        else if (response.data.error != 0) Result.failure(Exception(response.data.msg))
        else Result.success(response.data.diaryOwner)
    } catch (e: Exception) {
        e.rethrowIfCancellation()
        Result.failure(e)
    }

    suspend fun unlikeDiary(matchedDiaryOwnerOid: String, matchedDiaryOid: String): Result<DiaryOwnerDto?> = try {
        val response = api.unlikeDiary(LikeDiaryRequest(matchedDiaryOwnerOid, matchedDiaryOid))
        if (response.code != 0) Result.failure(Exception(response.msg))
        else if (response.data.error != 0) Result.failure(Exception(response.data.msg))
        else Result.success(response.data.diaryOwner)
    } catch (e: Exception) {
        e.rethrowIfCancellation()
        Result.failure(e)
    }

    suspend fun deleteDiaryComment(diaryOid: String, commentOid: String): Result<Unit> = try {
        val response = api.deleteDiaryComment(DeleteDiaryCommentRequest(diaryOid, commentOid))
        if (response.code != 0) Result.failure(Exception(response.msg))
        else if (response.data.error != 0) Result.failure(Exception(response.data.msg))
        else Result.success(Unit)
    } catch (e: Exception) {
        e.rethrowIfCancellation()
        Result.failure(e)
    }

    // ── Diary comments ───────────────────────────────────────────────────────────────────────

    fun restoreCommentSubmission(ownerOid: String, diaryOid: String) {
        commentSubmissions.restore(CommentSubmissionKey(ownerOid, diaryOid))
    }

    /**
     * Starts sending a diary comment for [ownerOid]; the request carries that owner's token, so a
     * comment never goes out under another account.
     */
    fun submitComment(ownerOid: String, draft: CommentDraft, confirmedUncertainId: String?): CommentSubmitResult {
        if (ownerOid.isBlank() || synchronized(accountStateLock) { observedOwnerId?.let { it != ownerOid } == true }) {
            return CommentSubmitResult.ACCOUNT_CHANGED
        }
        return commentSubmissions.submit(CommentSubmissionKey(ownerOid, draft.diaryOid), draft, confirmedUncertainId) {
            val token = userStore.authTokenForOwner(ownerOid) ?: throw CommentRejectedException("登录状态已变化")
            val response = api.commentDiary(
                CommentDiaryRequest(
                    diaryOwnerOid = draft.diaryOwnerOid,
                    diaryOid = draft.diaryOid,
                    content = draft.content,
                    replyToCommentOid = draft.replyTarget?.oid,
                    visibility = draft.visibility
                ),
                authorization = "token $token"
            )
            if (response.code != 0) throw CommentRejectedException(response.msg)
            if (response.data.error != 0) throw CommentRejectedException(response.data.msg)
            Result.success(response.data.commentOid.orEmpty())
        }
    }

    fun acknowledgeUncertainComment(ownerOid: String, diaryOid: String, submissionId: String) {
        commentSubmissions.acknowledgeUncertain(CommentSubmissionKey(ownerOid, diaryOid), submissionId)
    }

    fun discardRetainedComment(ownerOid: String, diaryOid: String, submissionId: String) {
        commentSubmissions.discardRetained(CommentSubmissionKey(ownerOid, diaryOid), submissionId)
    }
}

/** Emits the owner's cached chats, rebuilt whenever the list rows or the dictionaries change. */
internal fun allChatsBlock(repository: ChatRepository, ownerId: String): suspend FlowCollector<List<Chat>>.() -> Unit = {
    emitAll(
        combine(
            repository.chatListDao.getChatListByOwner(ownerId),
            repository.chatDictionaryDao.getChatDictionariesByOwner(ownerId)
        ) { rows, dictionaries ->
            val byOid = dictionaries.associateBy { it.chatOid }
            rows.mapNotNull { row -> byOid[row.chatOid]?.let { toChat(row, it) } }
        }
    )
}

internal fun allUpdatesBlock(repository: ChatRepository, ownerId: String): suspend FlowCollector<List<ChatUserUpdate>>.() -> Unit = {
    emitAll(repository.friendUpdateDao.getUpdatesByOwner(ownerId))
}

private fun toChat(row: ChatListItemEntity, dictionary: ChatDictionaryEntity): Chat = Chat(
    oid = row.chatOid,
    ownerId = row.ownerId,
    peerUser = dictionary.peerUser,
    lastMessage = dictionary.lastMessage,
    lastReadMessageOid = row.lastReadMessageOid,
    lastMessageAt = row.lastMessageAt,
    unread = row.unread,
    unreadCount = row.unreadCount,
    isLitOnly = row.isLitOnly,
    isPinned = row.isPinned,
    isMuted = row.isMuted,
    pinnedAt = row.pinnedAt
)

private fun Chat.toListItemEntity() = ChatListItemEntity(
    ownerId = ownerId,
    chatOid = oid,
    lastReadMessageOid = lastReadMessageOid,
    lastMessageAt = lastMessageAt,
    unread = unread,
    unreadCount = unreadCount,
    isLitOnly = isLitOnly,
    isPinned = isPinned,
    isMuted = isMuted,
    pinnedAt = pinnedAt
)

private fun Chat.toDictionaryEntity() = ChatDictionaryEntity(ownerId, oid, peerUser, lastMessage)

/** Own messages are keyed by their client id, so the server copy replaces the local one. */
private fun Message.toCached(ownerId: String, chatOid: String) = CachedChatMessage(
    ownerId = ownerId,
    chatOid = chatOid,
    cacheKey = clientMsgId?.takeIf { it.isNotBlank() } ?: oid,
    oid = oid,
    userOid = userOid,
    type = type,
    text = text,
    payload = payload,
    clientMsgId = clientMsgId,
    createdAt = createdAt,
    status = status,
    revokeDeadlineAt = revokeDeadlineAt,
    isPending = isPending,
    showPendingStatus = showPendingStatus,
    isFailed = isFailed,
    isFromMe = userOid == ownerId
)
