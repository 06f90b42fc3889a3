/*
 * Runs the official feedback assistant chat for one active user and chat. It opens a session
 * through the repository, moves queued user turns from the outbox to the assistant one at a time,
 * and handles draft confirm and discard, helpfulness votes and resolution answers. Screen state is
 * published as a StateFlow, and one-off messages go out through a buffered channel. Every
 * coroutine captures the user and chat pair or an epoch token when it launches and drops its
 * result if that has changed since. activate must be called first, and turns are sent only after
 * synchronizeSession has succeeded and set sessionReady.
 */
package sg.weltevio.next.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import sg.weltevio.next.data.local.FeedbackDiagnosticsStore
import sg.weltevio.next.data.local.FeedbackTurnOutbox
import sg.weltevio.next.data.model.productAssistantSuggestedQuestionsOrFallback
import sg.weltevio.next.data.repository.ProductFeedbackRepository
import sg.weltevio.next.domain.model.FeedbackResolutionValue
import sg.weltevio.next.domain.model.Message
import sg.weltevio.next.domain.model.ProductAssistantHelpfulnessValue
import sg.weltevio.next.domain.model.feedbackResolutionCommentLength

class ProductFeedbackViewModel(
    private val repository: ProductFeedbackRepository,
    private val outbox: FeedbackTurnOutbox,
    private val diagnosticsStore: FeedbackDiagnosticsStore,
) : ViewModel() {

    private val _state = MutableStateFlow(ProductFeedbackUiState())
    val state: StateFlow<ProductFeedbackUiState> = _state.asStateFlow()
    /**
     * Buffered, so send only suspends once the buffer is full. receiveAsFlow hands each event to a
     * single collector rather than broadcasting it.
     */
    private val _events = Channel<ProductFeedbackUiEvent>(Channel.BUFFERED)
    val events: Flow<ProductFeedbackUiEvent> = _events.receiveAsFlow()

    /**
     * Serializes drainOutbox, so two overlapping drains never process the same queued turn at
     * once.
     */
    private val drainMutex = Mutex()
    private val drainJob = ProductFeedbackDrainJob()
    private var activeUserOid: String? = null
    private var activeChatOid: String? = null
    private var sessionReady = false
    /**
     * Bumped on a chat switch and on discard. Tokens built from it let late results from confirm,
     * sync and drain coroutines detect that they are stale.
     */
    private var operationEpoch = 0L
    private var sessionJob: Job? = null
    /**
     * Maps an event oid to the value and trimmed comment last saved for it. It is cleared on a
     * chat switch and used to skip identical resubmissions.
     */
    private val recordedResolutionSubmissions = mutableMapOf<String, Pair<FeedbackResolutionValue, String>>()

    init {
        // Turns enqueued in the background for the active chat are drained once the session is ready.
        viewModelScope.launch {
            // Every revision change rechecks the active chat. Nothing happens if no chat is active
            // or its outbox is empty.
            outbox.backgroundEnqueueRevision.collect {
                val userOid = activeUserOid ?: return@collect
                val chatOid = activeChatOid ?: return@collect
                if (!outbox.hasPending(userOid, chatOid)) return@collect
                // hasPendingTurns is raised even before the session is ready. synchronizeSession
                // starts the drain once the session is ready.
                _state.value = _state.value.copy(hasPendingTurns = true)
                if (sessionReady) launchOutboxDrain(userOid, chatOid)
            }
        }
    }

    fun hideNextStep() {
        _state.value = _state.value.copy(nextStepEnabled = false)
    }

    fun activate(userOid: String, chatOid: String) {
        // Returns early only while the sync job for the same chat is still running. A finished or
        // failed job for the same chat falls through and resyncs.
        if (activeUserOid == userOid && activeChatOid == chatOid && sessionJob?.isActive == true) return

        // On a chat switch the epoch bump makes in-flight results stale and the drain is
        // cancelled. State is rebuilt from scratch, which also clears any submitting flags left by
        // stale requests. Reactivating the same chat keeps the current state.
        if (activeUserOid != userOid || activeChatOid != chatOid) {
            operationEpoch += 1
            drainJob.cancel()
            sessionReady = false
            recordedResolutionSubmissions.clear()
            // With no cached content the next step stays hidden and the suggested questions come
            // from the fallback helper.
            val cached = repository.cachedQuickContent(userOid, chatOid)
            _state.value = ProductFeedbackUiState(
                nextStepEnabled = cached?.nextStepEnabled ?: false,
                suggestedQuestions = cached?.questions ?: productAssistantSuggestedQuestionsOrFallback(null),
            )
        }

        activeUserOid = userOid
        activeChatOid = chatOid
        synchronizeSession(userOid, chatOid)
    }

    /**
     * Does nothing before activate. If the session is not ready, it resyncs instead, and a
     * successful sync starts the drain itself.
     */
    fun retryPending() {
        val userOid = activeUserOid ?: return
        val chatOid = activeChatOid ?: return
        if (sessionReady) {
            launchOutboxDrain(userOid, chatOid)
        } else {
            synchronizeSession(userOid, chatOid)
        }
    }

    /**
     * The turn is queued under the given user and chat even if they are not the active ones. In
     * that case drainOutbox returns early and the turn stays queued.
     */
    fun enqueueTurn(userOid: String, chatOid: String, message: Message) {
        outbox.enqueue(userOid, chatOid, message.oid, message.type)
        diagnosticsStore.record("action", if (message.type == "image") "feedback_screenshot_sent" else "feedback_message_sent", result = "success")
        _state.value = _state.value.copy(hasPendingTurns = true)
        launchOutboxDrain(userOid, chatOid)
    }

    fun confirmDraft(draftOid: String, previewRevision: String) {
        val current = _state.value
        // Only one confirm can run at a time, and none while preview actions are blocked.
        if (current.previewActionsBlocked || current.confirmingDraftOid != null) return
        _state.value = current.copy(confirmingDraftOid = draftOid)
        diagnosticsStore.record("action", "feedback_confirm")
        // Uses the epoch rather than the session pair, so a discard started meanwhile also makes
        // this result stale.
        val epoch = operationEpoch
        viewModelScope.launch {
            repository.confirmDraft(draftOid, previewRevision, OFFICIAL_FEEDBACK_SCREEN).onSuccess { result ->
                if (epoch != operationEpoch) return@onSuccess
                _state.value = _state.value.copy(confirmingDraftOid = null)
                val message = result.message
                if (message == null) {
                    // The confirm succeeded but returned no receipt card, so the user is only
                    // shown a message and no TicketMessage event is sent.
                    _state.value = _state.value.copy(errorMessage = "反馈单已提交，但暂时没有取到回执卡片，请稍后重新打开会话查看")
                } else {
                    _events.send(ProductFeedbackUiEvent.TicketMessage(message))
                }
            }.onFailure {
                if (epoch != operationEpoch) return@onFailure
                _state.value = _state.value.copy(
                    confirmingDraftOid = null,
                    errorMessage = "反馈提交失败，请稍后重试。${userMessageSuffix(it)}",
                )
            }
        }
    }

    fun recordHelpfulness(eventOid: String, value: ProductAssistantHelpfulnessValue) {
        // Only one vote can be in flight at a time, and a blank event oid is ignored.
        if (eventOid.isBlank() || _state.value.submittingHelpfulnessEventOid != null) return
        _state.value = _state.value.copy(submittingHelpfulnessEventOid = eventOid)
        diagnosticsStore.record("action", "assistant_helpfulness", metadata = mapOf("value" to value.wireValue))
        // The captured session pair is compared by value with the current pair. Results are
        // dropped only on a chat switch, not on a discard within the same chat.
        val session = activeUserOid to activeChatOid
        viewModelScope.launch {
            repository.recordHelpfulness(eventOid, value).onSuccess { result ->
                if (session != activeUserOid to activeChatOid) return@onSuccess
                _state.value = _state.value.copy(
                    submittingHelpfulnessEventOid = null,
                    helpfulnessSelections = _state.value.helpfulnessSelections + (result.eventOid to result.value),
                )
                result.message?.let { _events.send(ProductFeedbackUiEvent.HelpfulnessMessage(it)) }
            }.onFailure {
                if (session != activeUserOid to activeChatOid) return@onFailure
                _state.value = _state.value.copy(
                    submittingHelpfulnessEventOid = null,
                    errorMessage = "评价没有保存成功，请稍后重试。${userMessageSuffix(it)}",
                )
            }
        }
    }

    fun recordResolution(messageOid: String, eventOid: String, value: FeedbackResolutionValue, comment: String) {
        if (messageOid.isBlank() || eventOid.isBlank() || _state.value.submittingResolutionEventOid != null) return
        // Example: comment "  ok " becomes "ok". If the map already holds this value with "ok" for
        // the event, the call below returns without submitting.
        val normalizedComment = comment.trim()
        // The same answer for the same event was already saved.
        if (recordedResolutionSubmissions[eventOid] == (value to normalizedComment)) return
        // Length is measured by feedbackResolutionCommentLength, not String.length. Anything over
        // 500 sets an error and sends nothing.
        if (feedbackResolutionCommentLength(normalizedComment) > 500) {
            _state.value = _state.value.copy(errorMessage = "留言不能超过 500 个字符")
            return
        }
        _state.value = _state.value.copy(submittingResolutionEventOid = eventOid)
        diagnosticsStore.record("action", "feedback_resolution", metadata = mapOf("value" to value.wireValue, "has_comment" to (normalizedComment.isNotEmpty()).toString()))
        val session = activeUserOid to activeChatOid
        viewModelScope.launch {
            repository.recordResolution(messageOid, eventOid, value, normalizedComment, OFFICIAL_FEEDBACK_SCREEN).onSuccess { result ->
                if (session != activeUserOid to activeChatOid) return@onSuccess
                // Stores what the repository returned, keyed by the returned event oid, so the
                // duplicate check matches the saved answer.
                recordedResolutionSubmissions[result.eventOid] = result.value to result.comment
                // The event is sent before the submitting flag is cleared, so a suspended send
                // keeps further submissions blocked.
                _events.send(ProductFeedbackUiEvent.ResolutionMessage(result.message))
                _state.value = _state.value.copy(submittingResolutionEventOid = null)
            }.onFailure {
                if (session != activeUserOid to activeChatOid) return@onFailure
                _state.value = _state.value.copy(
                    submittingResolutionEventOid = null,
                    errorMessage = "反馈结果没有保存成功，请稍后重试。${userMessageSuffix(it)}",
                )
            }
        }
    }

    fun discardDraft(draftOid: String) {
        val current = _state.value
        // Blank oids and blocked discards are ignored, and nothing happens without an active chat.
        if (draftOid.isBlank() || current.discardActionBlocked) return
        val userOid = activeUserOid ?: return
        val chatOid = activeChatOid ?: return
        // The epoch bump makes any in-flight confirm, sync or drain result stale before the
        // discard starts.
        operationEpoch += 1
        val operation = ProductFeedbackOperationToken(userOid, chatOid, operationEpoch)
        sessionJob?.cancel()
        sessionJob = null
        drainJob.cancel()
        // Kept false until the discard finishes, so background or retry drains only refresh
        // hasPendingTurns and send no turns in the meantime.
        sessionReady = false
        _state.value = _state.value.copy(
            sessionSynchronizing = false,
            assistantResponding = false,
            discardingDraftOid = draftOid,
            errorMessage = null,
        )
        diagnosticsStore.record("action", "feedback_discard")
        viewModelScope.launch {
            repository.discardSession(draftOid).onSuccess { result ->
                if (!operation.isCurrent(activeUserOid, activeChatOid, operationEpoch)) return@onSuccess
                // On success the local outbox for this chat is emptied, and the session is marked
                // ready without a resync.
                outbox.clear(userOid, chatOid)
                sessionReady = true
                _state.value = _state.value.copy(
                    assistantResponding = false,
                    hasPendingTurns = false,
                    discardingDraftOid = null,
                    suggestedQuestions = result.suggestedQuestions,
                )
                _events.send(ProductFeedbackUiEvent.SessionDiscarded(result.draftOid, result.message))
            }.onFailure {
                if (!operation.isCurrent(activeUserOid, activeChatOid, operationEpoch)) return@onFailure
                _state.value = _state.value.copy(
                    assistantResponding = false,
                    hasPendingTurns = outbox.hasPending(userOid, chatOid),
                    discardingDraftOid = null,
                    errorMessage = "放弃反馈失败，请稍后重试。${userMessageSuffix(it)}",
                )
                // On failure the session is resynced while keeping the discard error visible,
                // since clearError is false.
                synchronizeSession(userOid, chatOid, clearError = false)
            }
        }
    }

    fun clearError() {
        _state.value = _state.value.copy(errorMessage = null)
    }

    /**
     * Reuses the current epoch without bumping it. Only a later epoch change or chat switch makes
     * this sync stale.
     */
    private fun synchronizeSession(userOid: String, chatOid: String, clearError: Boolean = true) {
        sessionJob?.cancel()
        sessionReady = false
        val operation = ProductFeedbackOperationToken(userOid, chatOid, operationEpoch)
        _state.value = _state.value.copy(
            sessionSynchronizing = true,
            errorMessage = if (clearError) null else _state.value.errorMessage,
        )
        sessionJob = viewModelScope.launch {
            repository.openSession(OFFICIAL_FEEDBACK_SCREEN).onSuccess { result ->
                if (!operation.isCurrent(activeUserOid, activeChatOid, operationEpoch)) return@onSuccess
                // If the server opened a different chat or one that is not the assistant chat,
                // sessionReady stays false, so no drain will send turns.
                if (result.chat.oid != chatOid || !repository.isProductAssistantChat(result.chat)) {
                    sessionReady = false
                    _state.value = _state.value.copy(sessionSynchronizing = false, errorMessage = "当前会话不是官方小客服会话")
                    return@onSuccess
                }
                // Pending turns reported by the server are merged into the local outbox before the
                // session is marked ready.
                recoverPendingTurns(userOid, chatOid, result.pendingTurns.map { it.messageOid to it.messageType })
                sessionReady = true
                _state.value = _state.value.copy(
                    nextStepEnabled = result.nextStepEnabled,
                    sessionSynchronizing = false,
                    hasPendingTurns = outbox.hasPending(userOid, chatOid),
                    suggestedQuestions = result.suggestedQuestions,
                )
                // Launched even when the outbox is empty. drainOutbox then only clears hasPendingTurns.
                launchOutboxDrain(userOid, chatOid)
            }.onFailure {
                if (!operation.isCurrent(activeUserOid, activeChatOid, operationEpoch)) return@onFailure
                sessionReady = false
                _state.value = _state.value.copy(
                    sessionSynchronizing = false,
                    hasPendingTurns = outbox.hasPending(userOid, chatOid),
                    errorMessage = "小客服暂时无法同步，你仍可查看已保存的消息。${userMessageSuffix(it)}",
                )
            }
        }
    }

    private fun recoverPendingTurns(userOid: String, chatOid: String, pendingTurns: List<Pair<String, String>>) {
        pendingTurns.forEach { (messageOid, messageType) ->
            outbox.enqueue(userOid, chatOid, messageOid, messageType)
        }
        // hasPendingTurns is recomputed from the outbox, so it stays true if local turns were
        // already queued even when the server reported none.
        _state.value = _state.value.copy(hasPendingTurns = outbox.hasPending(userOid, chatOid))
    }

    private fun launchOutboxDrain(userOid: String, chatOid: String) {
        // Snapshot taken before the drain starts. The completion callback compares it to catch
        // turns that were enqueued while the drain ran.
        val revision = outbox.backgroundEnqueueRevision.value
        drainJob.launch(
            viewModelScope,
            { drainOutbox(userOid, chatOid) },
            {
                // Drain again if turns were enqueued in the background while this drain ran.
                if (
                    outbox.backgroundEnqueueRevision.value != revision &&
                    sessionReady &&
                    activeUserOid == userOid &&
                    activeChatOid == chatOid &&
                    outbox.hasPending(userOid, chatOid)
                ) {
                    launchOutboxDrain(userOid, chatOid)
                }
            },
        )
    }

    /**
     * The checks run in order under the mutex. A stale chat does nothing, a discard in progress or
     * an unready session only refreshes the pending flag, and an empty outbox clears it.
     */
    private suspend fun drainOutbox(userOid: String, chatOid: String) {
        drainMutex.withLock {
            if (activeUserOid != userOid || activeChatOid != chatOid) return
            if (_state.value.discardingDraftOid != null) {
                _state.value = _state.value.copy(assistantResponding = false, hasPendingTurns = outbox.hasPending(userOid, chatOid))
                return
            }
            if (!sessionReady) {
                _state.value = _state.value.copy(hasPendingTurns = outbox.hasPending(userOid, chatOid))
                return
            }
            val operation = ProductFeedbackOperationToken(userOid, chatOid, operationEpoch)
            var turn = outbox.next(userOid, chatOid) ?: run {
                _state.value = _state.value.copy(hasPendingTurns = false)
                return
            }
            _state.value = _state.value.copy(assistantResponding = true, hasPendingTurns = true, errorMessage = null)
            var processError: Throwable? = null

            // Turns are sent one at a time in the order outbox.next returns them. The loop stops
            // at the first failure and leaves that turn queued for retry.
            while (true) {
                val result = repository.processTurn(chatOid, turn.messageOid, OFFICIAL_FEEDBACK_SCREEN)
                // The session changed while the turn was processed; leave the turn for the next drain.
                if (!operation.isCurrent(activeUserOid, activeChatOid, operationEpoch)) {
                    _state.value = _state.value.copy(assistantResponding = false, hasPendingTurns = outbox.hasPending(userOid, chatOid))
                    return
                }
                if (result.isFailure) {
                    processError = result.exceptionOrNull()
                    break
                }
                // A turn is removed only after its processing succeeded, so a failed or
                // interrupted turn is sent again by a later drain.
                outbox.remove(turn)
                result.getOrNull()?.assistantMessage?.let { _events.send(ProductFeedbackUiEvent.AssistantMessage(it)) }
                turn = outbox.next(userOid, chatOid) ?: break
            }

            // errorMessage is set only when a turn failed. Otherwise it is null, which clears any
            // earlier error.
            _state.value = _state.value.copy(assistantResponding = false, hasPendingTurns = outbox.hasPending(userOid, chatOid), errorMessage = processError?.let { "你的消息已经保存，但小客服暂时没有回复成功。请联网后重试。${userMessageSuffix(it)}" })
        }
    }

    private fun userMessageSuffix(throwable: Throwable): String {
        // Example: message " timeout " gives "\ntimeout", while a null or blank message gives "",
        // so the error text ends without an extra line.
        val message = throwable.message?.trim().orEmpty()
        return if (message.isBlank()) "" else "\n$message"
    }

    private companion object {
        /**
         * This screen name is passed to every repository call that takes one.
         */
        const val OFFICIAL_FEEDBACK_SCREEN = "official_feedback_chat"
    }
}
