/*
 * Wraps the product assistant feedback API. Each public call builds a request, sends it, and turns
 * the reply into a Result. Along the way it checks the transport code, the payload error field,
 * and that the reply echoes what was asked. Every network call goes through runFeedbackRequest,
 * which writes a success or failed diagnostic and turns thrown exceptions into Result.failure.
 * Calls read the signed-in owner before the request and again after it, and fail if the owner
 * changed. openSession registers the returned chat and saves quick content, which
 * isProductAssistantChat and cachedQuickContent read back later.
 */
package sg.weltevio.next.data.repository

import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first

import retrofit2.HttpException

import sg.weltevio.next.data.api.NetworkModule
import sg.weltevio.next.data.api.ProductFeedbackApi
import sg.weltevio.next.data.local.FeedbackClientContextFactory
import sg.weltevio.next.data.local.FeedbackDiagnosticsStore
import sg.weltevio.next.data.local.ProductAssistantChatStore
import sg.weltevio.next.data.local.ProductAssistantQuickContent
import sg.weltevio.next.data.local.ProductAssistantQuickContentStore
import sg.weltevio.next.data.local.UserStore
import sg.weltevio.next.data.model.FeedbackConfirmRequest
import sg.weltevio.next.data.model.FeedbackDiscardRequest
import sg.weltevio.next.data.model.FeedbackHelpfulnessRequest
import sg.weltevio.next.data.model.FeedbackResolutionRequest
import sg.weltevio.next.data.model.FeedbackSessionRequest
import sg.weltevio.next.data.model.FeedbackTurnRequest
import sg.weltevio.next.data.model.productAssistantSuggestedQuestionsOrFallback
import sg.weltevio.next.domain.model.Chat
import sg.weltevio.next.domain.model.ChatPeer
import sg.weltevio.next.domain.model.FeedbackResolutionCard
import sg.weltevio.next.domain.model.FeedbackResolutionValue
import sg.weltevio.next.domain.model.NextStepUrlPolicy
import sg.weltevio.next.domain.model.ProductAssistantHelpfulnessValue
import sg.weltevio.next.domain.model.feedbackResolutionCommentLength
import sg.weltevio.next.domain.model.isProductAssistant

class ProductFeedbackRepository(
    private val api: ProductFeedbackApi,
    private val userStore: UserStore,
    private val chatRepository: ChatRepository,
    private val clientContextFactory: FeedbackClientContextFactory,
    private val diagnosticsStore: FeedbackDiagnosticsStore,
    private val assistantChatStore: ProductAssistantChatStore,
    private val quickContentStore: ProductAssistantQuickContentStore,
) {
    /**
     * Forwards assistantChatStore.revision as is; this repository adds no state of its own to it.
     */
    val assistantIdentityRevision: StateFlow<Long> = assistantChatStore.revision

    /**
     * Returns what quickContentStore.load gives for this owner and chat; openSession is the call
     * here that writes it.
     */
    fun cachedQuickContent(ownerOid: String, chatOid: String): ProductAssistantQuickContent? =
        quickContentStore.load(ownerOid, chatOid)

    suspend fun openSession(screen: String): Result<ProductFeedbackSession> =
        runFeedbackRequest("feedback.session", "/api/v1/feedback/session/") {
            // Reads the whole session value rather than just userOid, so the comparison after the
            // request cancels on any change to that value, not only on a different user id.
            val userSession = userStore.session.first()
                ?: throw ProductFeedbackException("当前账号未登录")
            val ownerId = userSession.userOid
            val request = FeedbackSessionRequest(
                clientContextFactory.create(screen = screen, ownerId = ownerId),
            )
            val response = api.openSession(request)
            // This runs before the response codes are checked, so an account switch is reported
            // instead of any server error message.
            if (userStore.session.first() != userSession) {
                throw ProductFeedbackException("账号已切换，本次同步已取消")
            }
            if (response.code != 0) throw ProductFeedbackException(response.msg)
            val data = response.data
            if (data.error != 0) throw ProductFeedbackException(data.msg)
            val chat = data.chat?.toDomain(ownerId = ownerId)
                ?: throw ProductFeedbackException("服务暂时没有返回官方会话")
            // A blank or whitespace-only botRole counts as undeclared: "  " becomes null, while "
            // product_assistant " is trimmed and then matches.
            val declaredRole = chat.peerUser.botRole?.trim()?.takeIf(String::isNotEmpty)
            // The chat is accepted only when the peer account is "a_bot" and the role is absent or
            // product_assistant. A peer with acc "a_bot" and role "sales" is rejected.
            val validProduct =
                chat.peerUser.acc == "a_bot" &&
                    (declaredRole == null || declaredRole == "product_assistant")
            if (!validProduct) throw ProductFeedbackException("服务返回的会话不是官方小客服会话")
            // Registering the chat lets isProductAssistantChat recognise it later even when the
            // peer carries no role.
            assistantChatStore.register(ownerId, chat.oid)
            chatRepository.cacheOpenedChat(chat)
            val cachedQuickContent = quickContentStore.load(ownerId, chat.oid)
            // Server values win, and the cache fills gaps. If capabilities is null and the cache
            // says nextStepEnabled is true, the session gets true; with neither, it gets false.
            val session = ProductFeedbackSession(
                chat = chat,
                draft = data.draft,
                pendingTurns = data.pendingTurns,
                suggestedQuestions = productAssistantSuggestedQuestionsOrFallback(
                    questions = data.suggestedQuestions,
                    cachedQuestions = cachedQuickContent?.questions,
                ),
                nextStepEnabled = data.capabilities?.nextStep
                    ?: cachedQuickContent?.nextStepEnabled
                    ?: false,
            )
            // Saves the resolved values, including any that came from the cache or from false. The
            // next open that gets no server data then reuses them.
            quickContentStore.save(
                ownerOid = ownerId,
                chatOid = chat.oid,
                enabled = session.nextStepEnabled,
                questions = session.suggestedQuestions,
            )
            session
        }

    fun isProductAssistantChat(chat: Chat): Boolean =
        isProductAssistantChat(
            userOid = chat.ownerId,
            chatOid = chat.oid,
            peerUser = chat.peerUser,
        )

    /**
     * Checks run in a fixed order. An explicit assistant peer gives true. Any other non-blank
     * botRole gives false, as does a known peer on a different account. Only then is the local
     * registry consulted. A null peer, or acc "a_bot" with no role, is decided by the registry
     * alone.
     */
    fun isProductAssistantChat(
        userOid: String,
        chatOid: String,
        peerUser: ChatPeer?,
    ): Boolean {
        if (peerUser?.isProductAssistant() == true) return true
        if (!peerUser?.botRole.isNullOrBlank()) return false
        if (peerUser != null && peerUser.acc != "a_bot") return false
        return assistantChatStore.isRegistered(
            userOid = userOid,
            chatOid = chatOid,
        )
    }

    suspend fun processTurn(
        chatOid: String,
        messageOid: String,
        screen: String,
    ): Result<ProductFeedbackTurnResult> =
        runFeedbackRequest("feedback.turn", "/api/v1/feedback/turn/") {
            val ownerId = requireOwnerId()
            val request = FeedbackTurnRequest(
                chatOid = chatOid,
                messageOid = messageOid,
                clientContext = clientContextFactory.create(screen = screen, ownerId = ownerId),
            )
            val response = api.processTurn(request)
            // The owner check comes before the code checks, so a reply that arrives after an
            // account switch is dropped even if it succeeded.
            requireOwnerUnchanged(ownerId)
            if (response.code != 0) throw ProductFeedbackException(response.msg)
            val data = response.data
            if (data.error != 0) throw ProductFeedbackException(data.msg)
            // Both fields may be null and are passed through without further checks.
            ProductFeedbackTurnResult(
                assistantMessage = data.assistantMessage?.toDomain(),
                draft = data.draft,
            )
        }

    suspend fun confirmDraft(
        draftOid: String,
        previewRevision: String,
        screen: String,
    ): Result<ProductFeedbackConfirmResult> =
        runFeedbackRequest("feedback.confirm", "/api/v1/feedback/confirm/") {
            val ownerId = requireOwnerId()
            val request = FeedbackConfirmRequest(
                draftOid = draftOid,
                previewRevision = previewRevision,
                clientContext = clientContextFactory.create(screen = screen, ownerId = ownerId),
            )
            val response = api.confirmDraft(request)
            requireOwnerUnchanged(ownerId)
            if (response.code != 0) throw ProductFeedbackException(response.msg)
            val data = response.data
            if (data.error != 0) throw ProductFeedbackException(data.msg)
            // Unlike helpfulness and resolution, the confirm reply is not checked against the
            // request beyond the two error fields.
            ProductFeedbackConfirmResult(
                ticket = data.ticket,
                message = data.message?.toDomain(),
            )
        }

    suspend fun recordHelpfulness(
        eventOid: String,
        value: ProductAssistantHelpfulnessValue,
    ): Result<ProductFeedbackHelpfulnessResult> =
        runFeedbackRequest(
            "feedback.helpfulness",
            "/api/v1/feedback/helpfulness/",
        ) {
            val ownerId = requireOwnerId()
            val request = FeedbackHelpfulnessRequest(
                eventOid = eventOid,
                value = value.wireValue,
            )
            val response = api.recordHelpfulness(request)
            requireOwnerUnchanged(ownerId)
            if (response.code != 0) {
                throw ProductFeedbackException(response.msg)
            }
            val data = response.data
            if (data.error != 0) {
                throw ProductFeedbackException(data.msg)
            }
            // The reply is checked in this order: helpfulness must be present, its value must
            // parse, and its eventOid must echo the one that was sent.
            val helpfulness = data.helpfulness ?: throw ProductFeedbackException("服务暂时没有返回评价结果")
            val savedValue = ProductAssistantHelpfulnessValue.from(helpfulness.value)
                ?: throw ProductFeedbackException("服务返回了无法识别的评价结果")
            if (helpfulness.eventOid != eventOid) {
                throw ProductFeedbackException("服务返回的评价记录不属于当前回答")
            }
            ProductFeedbackHelpfulnessResult(
                eventOid = helpfulness.eventOid,
                value = savedValue,
                recordedAt = helpfulness.recordedAt,
                message = data.message?.toDomain(),
            )
        }

    suspend fun recordResolution(
        messageOid: String,
        eventOid: String,
        value: FeedbackResolutionValue,
        comment: String,
        screen: String,
    ): Result<ProductFeedbackResolutionResult> {
        // Trimming comes first, so surrounding spaces do not count toward the limit. The check
        // runs before runFeedbackRequest, so an over-long comment makes no network call and writes
        // no diagnostic.
        val normalizedComment = comment.trim()
        if (feedbackResolutionCommentLength(normalizedComment) > 500) {
            return Result.failure(ProductFeedbackException("留言不能超过 500 个字符"))
        }
        return runFeedbackRequest(
            suffix = "feedback.resolution",
            endpoint = "/api/v1/feedback/resolution/",
        ) {
            val ownerId = requireOwnerId()
            val request = FeedbackResolutionRequest(
                eventOid = eventOid,
                value = value.wireValue,
                comment = normalizedComment.ifEmpty { null },
                clientContext = clientContextFactory.create(screen = screen, ownerId = ownerId),
            )
            val response = api.recordResolution(request)
            requireOwnerUnchanged(ownerId)
            if (response.code != 0) {
                throw ProductFeedbackException(response.msg)
            }
            val data = response.data
            if (data.error != 0) {
                throw ProductFeedbackException(data.msg)
            }
            val resolution = data.resolution ?: throw ProductFeedbackException("服务暂时没有返回反馈确认结果")
            val savedValue = FeedbackResolutionValue.from(resolution.value)
                ?: throw ProductFeedbackException("服务返回了无法识别的反馈确认结果")
            // The stored event, value and comment must all equal what was sent; any single
            // mismatch fails the whole call.
            if (
                resolution.eventOid != eventOid ||
                savedValue != value ||
                resolution.comment.trim() != normalizedComment
            ) {
                throw ProductFeedbackException("服务返回的确认记录与本次选择不一致")
            }
            // A missing card is an error here even though the resolution was already saved
            // server-side.
            val message = data.message?.toDomain()
                ?: throw ProductFeedbackException("反馈确认已保存，但暂时没有返回确认卡片")
            if (message.oid != messageOid) {
                throw ProductFeedbackException("服务返回的确认卡片不属于当前消息")
            }
            val card = FeedbackResolutionCard.from(message)
                ?: throw ProductFeedbackException("服务返回了无法识别的确认卡片")
            // The card must agree with the resolution field by field. Status is compared after
            // trimming and lowercasing the server value, so " Open " must match a card status of
            // "open". recordedAt must be non-null and equal.
            if (
                card.eventOid != eventOid ||
                card.ticketOid != resolution.ticketOid ||
                card.selectedValue != savedValue ||
                card.comment != normalizedComment ||
                card.recordedAt == null ||
                card.recordedAt != resolution.recordedAt ||
                card.status != resolution.ticketStatus.trim().lowercase() ||
                card.userStatusLabel != resolution.ticketStatusLabel.trim()
            ) {
                throw ProductFeedbackException("服务返回的确认卡片与保存结果不一致")
            }
            // ticketStatus and ticketStatusLabel are returned as the server sent them, not in the
            // trimmed or lowercased form used for the comparison.
            ProductFeedbackResolutionResult(
                eventOid = resolution.eventOid,
                auditEventOid = resolution.auditEventOid,
                ticketOid = resolution.ticketOid,
                value = savedValue,
                comment = normalizedComment,
                recordedAt = resolution.recordedAt,
                ticketStatus = resolution.ticketStatus,
                ticketStatusLabel = resolution.ticketStatusLabel,
                message = message,
            )
        }
    }

    suspend fun discardSession(
        draftOid: String,
    ): Result<ProductFeedbackDiscardResult> =
        runFeedbackRequest(
            suffix = "feedback.session.discard",
            endpoint = "/api/v1/feedback/session/discard/",
        ) {
            val ownerId = requireOwnerId()
            val response = api.discardSession(
                FeedbackDiscardRequest(draftOid = draftOid),
            )
            requireOwnerUnchanged(ownerId)
            if (response.code != 0) {
                throw ProductFeedbackException(response.msg)
            }
            val data = response.data
            if (data.error != 0) {
                throw ProductFeedbackException(data.msg)
            }
            // The call succeeds only when the server both reports discarded and echoes the same
            // draftOid.
            if (!data.discarded || data.draftOid != draftOid) {
                throw ProductFeedbackException("服务没有确认放弃本次反馈")
            }
            // No cached questions are passed here, unlike openSession, so the fallback draws only
            // on the server list.
            ProductFeedbackDiscardResult(
                draftOid = draftOid,
                message = data.message?.toDomain(),
                suggestedQuestions = productAssistantSuggestedQuestionsOrFallback(
                    data.suggestedQuestions,
                ),
            )
        }

    suspend fun openNextStep(history: Boolean = false): Result<String> =
        runFeedbackRequest(
            suffix = "product.next-step.open",
            endpoint = "/api/v1/product/next-step/open/",
        ) {
            val ownerId = requireOwnerId()
            // When history is true, the map sends view=feedback; otherwise it sends an empty map.
            val response = try {
                api.openNextStep(if (history) mapOf("view" to "feedback") else emptyMap())
            } catch (error: HttpException) {
                // Only 403 and 503 become NextStepUnavailableException. Other HTTP errors are
                // rethrown and become a failed Result in runFeedbackRequest.
                if (error.code() == 403 || error.code() == 503) {
                    throw NextStepUnavailableException()
                }
                throw error
            }
            requireOwnerUnchanged(ownerId)
            // A non-zero code at either level is reported as unavailable, and the server message
            // is not surfaced.
            if (response.code != 0 || response.data.error != 0) {
                throw NextStepUnavailableException()
            }
            val handoffUrl = response.data.url
            // The URL is checked against a policy built from NetworkModule.BASE_URL. The !! below
            // holds only if validHandoff rejects null.
            if (!NextStepUrlPolicy(NetworkModule.BASE_URL).validHandoff(handoffUrl)) {
                throw ProductFeedbackException("下一步暂时无法打开，请稍后再试。")
            }
            handoffUrl!!
        }

    /**
     * Runs request once and records its outcome under the suffix name, with endpoint metadata. The
     * method is always recorded as "POST", whatever the underlying call is.
     */
    private suspend fun <T> runFeedbackRequest(
        suffix: String,
        endpoint: String,
        request: suspend () -> T,
    ): Result<T> = try {
        val response = request()
        diagnosticsStore.record(
            category = "network",
            name = suffix,
            result = "success",
            metadata = mapOf("endpoint" to endpoint, "method" to "POST"),
        )
        Result.success(response)
    } catch (error: Exception) {
        // Runs before the failure diagnostic, so an exception it rethrows leaves no failed record.
        error.rethrowIfCancellation()
        diagnosticsStore.record(
            category = "network",
            name = suffix,
            result = "failed",
            metadata = mapOf("endpoint" to endpoint, "method" to "POST"),
        )
        Result.failure(error)
    }

    /**
     * Reads userOid rather than the full session that openSession uses, so callers of this only
     * detect a change of user id.
     */
    private suspend fun requireOwnerId(): String =
        userStore.userOid.first()
            ?: throw ProductFeedbackException("当前账号未登录")

    private suspend fun requireOwnerUnchanged(ownerId: String) {
        // Compares ids only; a new session for the same user id passes.
        if (userStore.userOid.first() != ownerId) {
            throw ProductFeedbackException("账号已切换，本次反馈操作已取消")
        }
    }
}
