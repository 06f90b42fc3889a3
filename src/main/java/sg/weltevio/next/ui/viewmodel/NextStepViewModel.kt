/*
 * Drives a proposal list, one proposal's detail page, and the opinion, stance, like and
 * participant-settings actions on it, exposing everything as a single NextStepUiState through a
 * StateFlow. The model binds to the first repository session whose userOid equals ownerOid, and
 * any later session change closes it for good and wipes the state. List loads, detail loads and
 * mutations each run in their own job. A result is applied only if the session is still current
 * and the matching generation counter hasn't moved since the request started. Mutations need an
 * open proposal, and each one reloads the detail's first page afterwards.
 */
package sg.weltevio.next.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import sg.weltevio.next.data.local.UserSession
import sg.weltevio.next.data.model.NextStepData
import sg.weltevio.next.data.model.NextStepLikeRequest
import sg.weltevio.next.data.model.NextStepOpinion
import sg.weltevio.next.data.model.NextStepOpinionRequest
import sg.weltevio.next.data.model.NextStepParticipant
import sg.weltevio.next.data.model.NextStepStanceRequest
import sg.weltevio.next.data.repository.NextStepDataSource
import sg.weltevio.next.data.repository.NextStepException
import sg.weltevio.next.data.repository.NextStepSessionExpiredException

class NextStepViewModel internal constructor(
    private val repository: NextStepDataSource,
    private val ownerOid: String
) : ViewModel() {
    /**
     * Every update below goes through copy on this single state object, so all fields the screen
     * sees change together.
     */
    private val mutableState = MutableStateFlow(NextStepUiState())
    val state: StateFlow<NextStepUiState> = mutableState.asStateFlow()
    /**
     * Each job is kept so that a newer request or invalidateOwner can cancel the one in flight.
     */
    private var listJob: Job? = null
    private var detailJob: Job? = null
    private var mutationJob: Job? = null
    /**
     * Holds the exact opinion request last sent, random UUID included, so a retry resends it
     * unchanged. Editing the text clears it.
     */
    private var pendingOpinion: NextStepOpinionRequest? = null
    private var owner: UserSession? = null
    // Bumped on every new load so results of older requests are dropped.
    private var listGeneration = 0
    /**
     * Detail loads and mutations both check this counter, so opening another proposal or going
     * back to the list discards their results.
     */
    private var detailGeneration = 0
    /**
     * Reset for each opened proposal so that only its first detail load seeds opinionAnonymous
     * from the participant's default.
     */
    private var participantLoaded = false

    /**
     * Once closed, every further emission is ignored, because nothing here sets closed back to
     * false.
     */
    init { viewModelScope.launch { repository.sessions.distinctUntilChanged().collect { session ->
        if (state.value.closed) return@collect
        if (owner == null && session?.userOid == ownerOid) {
            owner = session
            // loadList returns early while listLoading is true, so the flag has to be cleared here
            // or the first refreshList would do nothing.
            mutableState.update { it.copy(listLoading = false) }
            refreshList()
        } else if (session != owner || session?.userOid != ownerOid) {
            invalidateOwner()
        }
    } } }

    /**
     * Bumping both generations makes every in-flight result fail its check even if cancellation
     * arrives late. The state is replaced outright rather than copied, so no proposal data
     * survives.
     */
    private fun invalidateOwner(reason: String? = null) {
        owner = null
        listGeneration += 1
        detailGeneration += 1
        listJob?.cancel()
        detailJob?.cancel()
        mutationJob?.cancel()
        pendingOpinion = null
        mutableState.value = NextStepUiState(closed = true, listLoading = false, notice = reason)
    }

    /**
     * All three checks must pass; the repository check suspends, so a session can turn stale while
     * this call is awaited.
     */
    private suspend fun current(expected: UserSession): Boolean =
        owner == expected && !state.value.closed && repository.isCurrent(expected)

    fun selectSort(sort: String) {
        if (sort !in setOf("new", "hot") || state.value.sort == sort || state.value.closed) return
        listJob?.cancel()
        // The cancelled job's finally block won't clear listLoading once the generation moves on,
        // so it is reset here to let the new load start.
        mutableState.update { it.copy(sort = sort, proposals = emptyList(), listLoading = false, listNextPage = null) }
        refreshList()
    }

    fun refreshList() = loadList(1)
    fun moreProposals() { val page = state.value.listNextPage ?: return; loadList(page) }

    /**
     * Runs only with an owner and no list load in flight. Page 1 replaces the list and later pages
     * append to it.
     */
    private fun loadList(page: Int) {
        val session = owner ?: return
        if (state.value.listLoading) return
        val sort = state.value.sort
        val generation = ++listGeneration
        mutableState.update { it.copy(listLoading = true, listError = null) }
        listJob = viewModelScope.launch {
            try {
                val loaded = repository.list(session, sort, page)
                if (!current(session) || generation != listGeneration) return@launch
                mutableState.update {
                    // distinctBy keeps the first copy of each oid, so items that shift between
                    // pages while paging aren't shown twice.
                    val proposals = (if (page == 1) loaded.proposals else it.proposals + loaded.proposals).distinctBy { proposal -> proposal.oid }
                    // A next page that doesn't exceed the current one ends paging. For example, if
                    // page 2 reports nextPage 2, listNextPage becomes null instead of reloading
                    // page 2 forever.
                    it.copy(proposals = proposals, listNextPage = loaded.nextPage?.takeIf { next -> next > page })
                }
            } catch (exception: Exception) {
                // Cancellation is rethrown so that the coroutine actually stops and its error
                // isn't shown as a list error.
                if (exception is CancellationException) throw exception
                if (current(session) && generation == listGeneration) if (exception is NextStepSessionExpiredException) invalidateOwner(exception.message) else mutableState.update { it.copy(listError = message(exception)) }
            } finally { if (session == owner && generation == listGeneration) mutableState.update { it.copy(listLoading = false) } }
        }
    }

    fun openProposal(oid: String) {
        if (owner == null || state.value.closed || oid.isBlank()) return
        detailJob?.cancel(); mutationJob?.cancel()
        detailGeneration += 1
        pendingOpinion = null; participantLoaded = false
        // detailLoading and busy are forced false here because loadDetail and mutate refuse to
        // start while either is set.
        mutableState.update { it.copy(detailOid = oid, proposal = null, opinions = emptyList(), detailLoading = false, detailNextPage = null, detailError = null, opinionBody = "", opinionAnonymous = true, opinionRetryPending = false, concernBody = "", concernOpen = false, busy = false, mutationError = null, notice = null, settingsOpen = false) }
        refreshDetail()
    }

    fun backToList() {
        detailGeneration += 1
        detailJob?.cancel(); mutationJob?.cancel(); pendingOpinion = null
        mutableState.update { it.copy(detailOid = null, proposal = null, opinions = emptyList(), detailLoading = false, opinionBody = "", opinionRetryPending = false, concernBody = "", concernOpen = false, busy = false, mutationError = null, notice = null, settingsOpen = false) }
    }

    fun refreshDetail() = loadDetail(1)
    fun moreOpinions() { val page = state.value.detailNextPage ?: return; loadDetail(page) }

    private fun loadDetail(page: Int) {
        val session = owner ?: return
        val oid = state.value.detailOid ?: return
        // No detail load starts during a mutation, because a mutation reloads the detail itself
        // when it finishes.
        if (state.value.detailLoading || state.value.busy) return
        val generation = ++detailGeneration
        mutableState.update { it.copy(detailLoading = true, detailError = null) }
        detailJob = viewModelScope.launch {
            try {
                val data = repository.detail(session, oid, page)
                if (!current(session) || generation != detailGeneration) return@launch
                applyDetail(data, appendOpinions = page > 1)
            } catch (exception: Exception) {
                if (exception is CancellationException) throw exception
                if (current(session) && generation == detailGeneration) if (exception is NextStepSessionExpiredException) invalidateOwner(exception.message) else mutableState.update { it.copy(detailError = message(exception)) }
            } finally { if (session == owner && generation == detailGeneration) mutableState.update { it.copy(detailLoading = false) } }
        }
    }

    /**
     * Throws NextStepException when the proposal is missing, has another oid or has a non-positive
     * revision. The callers' catch blocks turn that into a detailError or a post-save message.
     */
    private fun applyDetail(data: NextStepData, appendOpinions: Boolean = false) {
        val proposal = data.proposal?.takeIf { it.oid == state.value.detailOid && it.revision > 0 }
            ?: throw NextStepException("这项提案暂时没有加载出来，请重试。")
        // Appending opinions across revisions would mix pages from two versions, so a changed
        // revision aborts the append.
        if (appendOpinions && proposal.revision != state.value.proposal?.revision) throw NextStepException("提案有了新版本，请刷新后再查看。")
        // A pending opinion retry is moved to the latest revision, while its UUID and text stay
        // the same.
        pendingOpinion = pendingOpinion?.copy(revision = proposal.revision)
        val participant = data.participant ?: state.value.participant
        mutableState.update {
            it.copy(
                proposal = proposal,
                opinions = if (appendOpinions) (it.opinions + data.opinions).distinctBy { opinion -> opinion.oid } else data.opinions,
                detailNextPage = data.nextPage?.takeIf { next -> next > data.page }, participant = participant,
                hasPending = data.hasPending,
                opinionReviewRequired = data.opinionReviewRequired,
                opinionAnonymous = if (!participantLoaded) participant.anonymous else it.opinionAnonymous,
                proposals = it.proposals.map { existing -> if (existing.oid == proposal.oid) proposal else existing }
            )
        }
        participantLoaded = true
    }

    /**
     * Input is cut to 2000 characters, and only a real text change drops the pending request, so
     * an unchanged retry keeps its UUID.
     */
    fun changeOpinion(body: String) { if (!state.value.busy) { val bounded = body.take(2000); if (bounded != state.value.opinionBody) { pendingOpinion = null; mutableState.update { it.copy(opinionBody = bounded, opinionRetryPending = false, mutationError = null, notice = null) } } } }
    /**
     * Anonymity is locked while a request is pending, so that a resend matches what was first
     * sent.
     */
    fun changeAnonymous(anonymous: Boolean) { if (!state.value.busy && pendingOpinion == null) mutableState.update { it.copy(opinionAnonymous = anonymous) } }
    fun changeConcern(body: String) { if (!state.value.busy) mutableState.update { it.copy(concernBody = body.take(1000), mutationError = null) } }
    fun toggleConcern() = mutableState.update { it.copy(concernOpen = !it.concernOpen) }

    fun setStance(value: String) {
        val proposal = state.value.proposal ?: return
        // Only support, concern or none are accepted. A concern also needs a public-impact
        // proposal and a trimmed reason of at least 4 characters.
        if (value == "concern" && (proposal.impact != "public" || state.value.concernBody.trim().length < 4) || value !in setOf("support", "concern", "none")) return
        val request = NextStepStanceRequest(proposal.oid, value, proposal.revision, if (value == "concern") state.value.concernBody.trim() else "")
        mutate({ session -> repository.stance(session, request) }) { mutableState.update { it.copy(concernBody = "", concernOpen = false) } }
    }

    fun submitOpinion() {
        val proposal = state.value.proposal ?: return
        val current = state.value
        if (current.busy || current.detailLoading || current.opinionBody.trim().length < 4) return
        if (!current.opinionAnonymous && current.participant.nickname.isBlank()) {
            mutableState.update { it.copy(mutationError = "请先设置专用昵称，或选择匿名。") }
            return
        }
        // The same request object is reused on retry; a new one is created only after success or a
        // text edit.
        val request = pendingOpinion ?: NextStepOpinionRequest(proposal.oid, current.opinionBody.trim(), UUID.randomUUID().toString(), proposal.revision, current.opinionAnonymous).also { pendingOpinion = it }
        mutableState.update { it.copy(opinionRetryPending = true) }
        mutate({ session -> repository.opinion(session, request) }) { result ->
            pendingOpinion = null
            mutableState.update { it.copy(hasPending = result.hasPending, opinionBody = "", opinionRetryPending = false) }
        }
    }

    /**
     * Sends the opposite of the opinion's current liked flag, and the refreshed detail then shows
     * the new count.
     */
    fun like(opinion: NextStepOpinion) =
        mutate({ session -> repository.like(session, NextStepLikeRequest(opinion.oid, !opinion.liked)) }) { }

    fun openSettings() { if (!state.value.busy) mutableState.update { it.copy(settingsOpen = true, nicknameDraft = it.participant.nickname, defaultAnonymous = it.participant.anonymous, mutationError = null) } }
    fun closeSettings() { if (!state.value.busy) mutableState.update { it.copy(settingsOpen = false) } }
    fun changeNickname(value: String) { if (!state.value.busy) mutableState.update { it.copy(nicknameDraft = value.take(24)) } }
    fun changeDefaultAnonymous(value: Boolean) { if (!state.value.busy) mutableState.update { it.copy(defaultAnonymous = value) } }

    fun saveParticipant() {
        val draft = NextStepParticipant(state.value.nicknameDraft.trim(), state.value.defaultAnonymous)
        // The nickname is trimmed first, so for example a nickname made of one character plus
        // spaces is rejected unless the user is anonymous.
        if (!draft.anonymous && draft.nickname.length < 2) {
            mutableState.update { it.copy(mutationError = "请设置至少两个字的专用昵称，或选择匿名。") }
            return
        }
        // The server's participant is preferred, with the draft as fallback. The opinion's
        // anonymity follows the new default only when no request is pending.
        mutate({ session -> repository.participant(session, draft) }) { data -> mutableState.update { it.copy(participant = data.participant ?: draft, settingsOpen = false, opinionAnonymous = if (pendingOpinion == null) draft.anonymous else it.opinionAnonymous) } }
    }

    /**
     * Returns without effect when no proposal is open or another load or mutation is running.
     * Unlike loads, it captures detailGeneration without bumping it, so only navigation
     * invalidates it.
     */
    private fun mutate(action: suspend (UserSession) -> NextStepData, success: (NextStepData) -> Unit) {
        val session = owner ?: return
        val oid = state.value.detailOid ?: return
        if (state.value.busy || state.value.detailLoading) return
        val generation = detailGeneration
        mutableState.update { it.copy(busy = true, mutationError = null, notice = null) }
        mutationJob = viewModelScope.launch {
            // Distinguishes a failed action from a failed follow-up refresh, so a saved change
            // isn't reported as a failure.
            var succeeded = false
            try {
                val result = action(session); if (!current(session) || generation != detailGeneration) return@launch
                succeeded = true
                success(result)
                // A blank or missing server message falls back to a fixed confirmation text.
                val message = result.msg?.takeIf { it.isNotBlank() } ?: "已保存"
                mutableState.update { it.copy(detailError = null, notice = message) }
                // Reloads page 1 so the detail and its opinions reflect the change, replacing any
                // pages that were appended earlier.
                val refreshed = repository.detail(session, oid, 1)
                if (current(session) && generation == detailGeneration) applyDetail(refreshed, appendOpinions = false)
            } catch (exception: Exception) {
                if (exception is CancellationException) throw exception
                if (current(session) && generation == detailGeneration) if (exception is NextStepSessionExpiredException) invalidateOwner(exception.message) else mutableState.update {
                    if (succeeded) it.copy(detailError = "操作已保存，详情暂未刷新，请重试加载。")
                    else it.copy(mutationError = message(exception)) }
            } finally { if (session == owner && generation == detailGeneration) mutableState.update { it.copy(busy = false) } }
        }
    }

    /**
     * Only NextStepException messages reach the user; any other exception shows a fixed network
     * message.
     */
    private fun message(error: Exception) = if (error is NextStepException) error.message else "网络暂时不稳定，请稍后重试。"

    /**
     * False when there is no owner, so a closed model never reports that it can return to its
     * owner.
     */
    suspend fun canReturnToOwner(): Boolean = owner?.let { current(it) } == true
}
