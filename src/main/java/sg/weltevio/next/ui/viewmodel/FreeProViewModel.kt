/*
 * Runs the free Pro screen: it follows the repository's account flow, loads reward status, plays
 * rewarded videos, redeems fragments and publishes everything through one FreeProUiState flow.
 * Each account change cancels the running operation and countdown, resets the state and triggers a
 * refresh. Refresh, video and claim each capture the session they started with and call isCurrent
 * after their suspending steps, so results for a replaced session are dropped. applyStatus turns
 * server status into cooldown and disabled text and restarts the per-second ticker, while handle
 * turns failures into messages.
 */
package sg.weltevio.next.ui.viewmodel

import android.os.SystemClock
import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlin.coroutines.resume
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import sg.weltevio.next.ads.AdTracker
import sg.weltevio.next.ads.PangleRewardVideoAdController
import sg.weltevio.next.ads.PangleRewardVideoAdController.FreeProOutcome
import sg.weltevio.next.data.local.PrivacyConsentStore
import sg.weltevio.next.data.local.UserSession
import sg.weltevio.next.data.model.FreeProCooldown
import sg.weltevio.next.data.model.FreeProDuration
import sg.weltevio.next.data.model.FreeProStatusDto
import sg.weltevio.next.data.repository.FreeProException
import sg.weltevio.next.data.repository.FreeProRepository

class FreeProViewModel(private val repository: FreeProRepository) : ViewModel() {
    private val mutableState = MutableStateFlow(FreeProUiState())
    /**
     * Latest refresh, video or claim job; starting a new one overwrites the reference, and only an
     * account change cancels it.
     */
    private var operation: Job? = null
    private var countdown: Job? = null
    /**
     * Session from the latest account emission; while it is null every public action returns at
     * once.
     */
    private var account: UserSession? = null
    val uiState: StateFlow<FreeProUiState> = mutableState.asStateFlow()

    init {
        viewModelScope.launch {
            // Jobs are cancelled before account is replaced, so when their finally blocks run,
            // account no longer equals their expected session and they leave the new state alone.
            repository.account.distinctUntilChanged().collect { session ->
                operation?.cancel()
                countdown?.cancel()
                account = session
                // Replaces the whole state rather than copying it, so status, messages and
                // celebration from the previous account are discarded.
                mutableState.value = FreeProUiState(
                    isLoading = false,
                    hasPendingClaim = session != null && repository.hasPendingClaim(session),
                    errorMessage = if (session == null) "请先登录，再领取你的 Pro 奖励。" else null
                )
                if (session != null) refresh()
            }
        }
    }

    fun clearMessages() = mutableState.update {
        it.copy(errorMessage = null, message = null)
    }

    fun dismissCelebration() = mutableState.update {
        it.copy(celebration = null)
    }

    fun refresh() {
        val expected = account ?: return
        // A second refresh is ignored while loading, and so is one during a busy video operation.
        if (uiState.value.isBusy || uiState.value.isLoading) return
        mutableState.update { it.copy(isLoading = true, errorMessage = null) }
        operation = viewModelScope.launch {
            try {
                AdTracker.flushAndWait()
                val status = repository.status(expected)
                if (!isCurrent(expected)) return@launch
                applyStatus(status)
                // A differing server expiry means the cached member data is stale, so membership
                // is reloaded; a failure there only adds a soft error message.
                if (status.membershipExpirySeconds != repository.userStore.cachedUser?.memberExpiry) {
                    refreshMembership(expected)
                }
            } catch (error: Exception) {
                handle(error, expected)
            } finally {
                // Skipped for a replaced session because the reset state already has isLoading
                // false.
                if (account == expected) mutableState.update { it.copy(isLoading = false) }
            }
        }
    }

    fun watchVideo(activity: ComponentActivity) {
        val expected = account ?: return
        if (!uiState.value.canWatchVideo) return
        clearMessages()
        mutableState.update { it.copy(isBusy = true) }
        operation = viewModelScope.launch {
            try {
                val token = repository.startVideo(expected)
                if (!isCurrent(expected)) return@launch
                token.status?.let(::applyStatus)
                // A token without a session throws IllegalStateException here, which handle
                // reports as the generic network message.
                val session = checkNotNull(token.session)
                // Bridges the ad controller's callback into a suspension; the isActive check makes
                // sure the continuation is resumed at most once and never after cancellation.
                val outcome = suspendCancellableCoroutine<FreeProOutcome> { continuation ->
                    PangleRewardVideoAdController.showFreePro(
                        activity = activity,
                        session = session,
                        ownerOid = expected.userOid,
                        isAccountCurrent = { account == expected },
                        onComplete = { if (continuation.isActive) continuation.resume(it) }
                    )
                }
                if (!isCurrent(expected)) return@launch
                when (outcome) {
                    FreeProOutcome.Rewarded -> mutableState.update { it.copy(message = "已收集 1 枚 Pro 碎片") }
                    FreeProOutcome.NotConfirmed -> mutableState.update {
                        it.copy(errorMessage = "奖励正在确认中，请稍后刷新。确认成功后碎片会自动到账。")
                    }

                    FreeProOutcome.Dismissed -> mutableState.update {
                        it.copy(errorMessage = "本次未完成观看，没有增加碎片。可以重新尝试。")
                    }
                    is FreeProOutcome.Failed -> mutableState.update { it.copy(errorMessage = outcome.message) }
                }
                // Status is reloaded whatever the outcome, so fragment counts and cooldown come
                // from the server rather than from the outcome alone.
                AdTracker.flushAndWait()
                val refreshed = repository.status(expected)
                if (isCurrent(expected)) applyStatus(refreshed)
            } catch (error: Exception) {
                handle(error, expected)
            } finally {
                if (account == expected) mutableState.update { it.copy(isBusy = false) }
            }
        }
    }

    fun claimReward() {
        val expected = account ?: return
        if (!uiState.value.canClaimReward) return
        // Captured before launch; it is null when no tier is claimable, and that null is passed on
        // to redeem.
        val target = uiState.value.status?.claimableTier?.fragments
        clearMessages()
        // hasPendingClaim is set before the request; the finally block recomputes it from the
        // repository, so an interrupted claim stays flagged.
        mutableState.update {
            it.copy(
                isClaiming = true,
                hasPendingClaim = true
            )
        }
        operation = viewModelScope.launch {
            try {
                val redeemed = repository.redeem(expected, target)
                if (!isCurrent(expected)) return@launch
                redeemed.status?.let(::applyStatus)
                // The token grows by one per claim, starting from 1, so two claims with the same
                // reward still produce different celebration values. The reward falls back from
                // the redeemed duration to the status reward, then to FreeProDuration(0).
                mutableState.update { state ->
                    state.copy(
                        hasPendingClaim = false,
                        message = "已获得 ${redeemed.reward?.duration?.text} Pro，时长已自动累加",
                        celebration = FreeProCelebration(
                            token = (state.celebration?.token ?: 0) + 1,
                            reward = redeemed.reward?.duration ?: state.status?.reward ?: FreeProDuration(0)
                        )
                    )
                }
                refreshMembership(expected)
            } catch (error: Exception) {
                handle(error, expected)
            } finally {
                if (account == expected) mutableState.update {
                    it.copy(
                        isClaiming = false,
                        hasPendingClaim = repository.hasPendingClaim(expected)
                    )
                }
            }
        }
    }

    /**
     * Used after status is already saved, so a failure only adds a soft message and never goes
     * through handle; cancellation is rethrown so the coroutine still stops.
     */
    private suspend fun refreshMembership(expected: UserSession) {
        try {
            repository.refreshMembership(expected)
        } catch (error: Exception) {
            if (error is CancellationException) throw error
            if (isCurrent(expected)) {
                mutableState.update {
                    it.copy(errorMessage = "奖励状态已保存，会员状态暂未刷新，请稍后下拉重试。")
                }
            }
        }
    }

    /**
     * Both this view model and the repository must still treat the session as active.
     */
    private suspend fun isCurrent(expected: UserSession) = account == expected && repository.isCurrent(expected)

    private fun applyStatus(status: FreeProStatusDto) {
        // The elapsed-realtime snapshot anchors the server times to a monotonic clock, so the
        // countdown does not move when the wall clock changes.
        val cooldown = FreeProCooldown(status.serverTime, status.nextWatchAt, SystemClock.elapsedRealtime())
        // A server-side disable wins over missing privacy consent; a blank server reason falls
        // back to the default text.
        val disabledReason = when {
            !status.enabled -> status.disabledReason?.takeIf(String::isNotBlank)
                ?: "视频任务暂未开放，你仍可以邀请好友获得 Pro。"

            !PrivacyConsentStore.hasAccepted.value -> "同意隐私政策后可使用视频任务，你仍可以邀请好友获得 Pro。"
            else -> null
        }
        mutableState.update {
            it.copy(
                status = status,
                cooldownRemainingSeconds = cooldown.remainingSeconds(SystemClock.elapsedRealtime()),
                disabledReason = disabledReason
            )
        }
        countdown?.cancel()
        // No ticker is started when the cooldown is already zero or negative, and the one
        // cancelled above stays cancelled.
        if (uiState.value.cooldownRemainingSeconds <= 0L) return
        // Tick the cooldown once per second until it reaches zero.
        countdown = viewModelScope.launch {
            // Each tick recomputes from the clock instead of subtracting one, so delayed ticks do
            // not drift; the loop ends after publishing a non-positive value.
            while (true) {
                delay(1_000L)
                val remaining = cooldown.remainingSeconds(SystemClock.elapsedRealtime())
                mutableState.update { it.copy(cooldownRemainingSeconds = remaining) }
                if (remaining <= 0L) break
            }
        }
    }

    private suspend fun handle(error: Exception, expected: UserSession) {
        // Rethrowing lets a cancelled coroutine unwind instead of showing a network error.
        if (error is CancellationException) throw error
        if (!isCurrent(expected)) return
        when (error) {
            is FreeProException -> {
                error.status?.let(::applyStatus)
                // An unavailable error clears status and shows its message as the disabled reason
                // instead of as a transient error.
                if (error.unavailable) {
                    mutableState.update { it.copy(status = null, disabledReason = error.message) }
                } else {
                    mutableState.update { it.copy(errorMessage = error.message) }
                }
            }

            else -> mutableState.update {
                it.copy(errorMessage = "网络暂时不稳定，请稍后重试。已确认的碎片会为你保留。")
            }
        }
    }
}
