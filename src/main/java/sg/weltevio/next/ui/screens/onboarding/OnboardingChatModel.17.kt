package sg.weltevio.next.ui.screens.onboarding

import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import sg.weltevio.next.data.local.ChatOnboardingStore
import sg.weltevio.next.data.local.ThemeStore

class OnboardingChatModel(private val scope: CoroutineScope, private val haptic: (Haptic) -> Unit, val messages: SnapshotStateList<Message>) {
    // Awaited by network() after a failure until a retry is requested.
    private var retryFailed: CompletableDeferred<Unit>? = null

    private var state: OnboardingState? = null

    enum class Delivery { NONE, SENDING, DELIVERED, READ, FAILED }

    enum class Haptic { TAP, SOFT, SUCCESS, ERROR }

    /**
     * Repeats work until it returns. Only OnboardingError.Network causes a retry; any other
     * exception propagates, and busy is cleared on every exit.
     */
    private suspend fun <T> network(messageId: Int?, work: suspend () -> T): T {
        try {
            while (true) {
                setBusy(true)
                try {
                    val result = awaitingReply(work)
                    messageId?.let { setDelivery(it, Delivery.DELIVERED) }
                    return result
                } catch (err: OnboardingError.Network) {
                    setBusy(false)
                    haptic(Haptic.ERROR)
                    if (messageId != null) {
                        setDelivery(messageId, Delivery.FAILED)
                        // The system notice is added at most once, however many sends fail.
                        val already = messages.any {
                            it.role == Message.Role.SYSTEM && it.body == Message.Body.Text("网络好像断开了，点一下没发出去的消息重试")
                        }
                        if (!already) {
                            append(Message.Role.SYSTEM, Message.Body.Text("网络好像断开了，点一下没发出去的消息重试"))
                        }
                    } else {
                        // With no message to mark as failed, the retry is offered as an option
                        // instead.
                        say(arrayOf("网络好像不太好，连上了点一下重试～"))
                        show(Panel.Options(listOf(Option("retry_last", "重试", Option.Style.PRIMARY))))
                    }
                    // Suspend until the user asks to retry, then run the work again.
                    val deferred = CompletableDeferred<Unit>()
                    retryFailed = deferred
                    deferred.await()
                }
            }
        } finally {
            setBusy(false)
        }
    }

    private suspend fun <T> awaitingReply(work: suspend () -> T): T {
        // Show the typing indicator only if the reply takes longer than a moment.
        val job = scope.launch {
            // Replies that arrive within 300 ms never show the typing indicator.
            delay(300)
            setTyping(true)
            scrollTick++
        }
        try {
            return work()
        } finally {
            // Cancel before clearing, so a pending indicator cannot switch on after the reply.
            job.cancel()
            setTyping(false)
        }
    }

    private fun apply(state: OnboardingState) {
        this.state = state
        ChatOnboardingStore.setShowGreeting(state.showGreeting)
        if (state.colors.isNotEmpty()) setColors(state.colors)
        if (state.mbti.isNotEmpty()) setMbtiTypes(state.mbti)
        val a = state.answers
        if (a.name.isNotEmpty()) setName(a.name)
        // The accent is reapplied only when the colour id changes. An id missing from colors sets
        // a null colour.
        if (a.color.isNotEmpty() && this.color?.id != a.color) {
            val match = this.colors.find { it.id == a.color }
            setColor(match)
            applyAccent(a.color)
        }
        if (a.gender.isNotEmpty()) setGender(a.gender)
        // A band with no matching key gives an empty label.
        if (a.ageBand.isNotEmpty()) setAgeLabel(state.ageBands.find { it.key == a.ageBand }?.label?.replace(" ", "") ?: "")
        if (a.mbti.isNotEmpty() && a.mbti != "unknown") setMbtiLabel(a.mbti)
        // Labels follow round order. Skipped or unmatched picks are left out.
        setTagLabels(state.rounds.mapNotNull { round ->
            val pick = a.tags[round.key]
            if (pick != null && pick != "skip") round.options.find { it.key == pick }?.label else null
        })
    }

    private fun applyAccent(themeId: String, classic: Boolean = false) {
        ThemeStore.updateColorById(themeId, classic)
        setAccentId(themeId)
    }

    private var flow: Job? = null
    private fun run(block: suspend () -> Unit) {
        // Only one flow runs at a time, so starting one cancels the previous one.
        flow?.cancel()
        flow = scope.launch { block() }
    }

    private suspend fun pause(millis: Long) {
        delay(millis)
    }

    private suspend fun say(lines: Array<String>, fast: Boolean = false) = say(lines.asList(), fast)

    private suspend fun say(lines: List<String>, fast: Boolean = false) {
        markLastUserRead()
        for (line in lines) {
            setTyping(true)
            scrollTick++
            pause(minOf(if (fast) 550L else 1050L, (if (fast) 280L else 420L) + line.length * (if (fast) 10L else 18L)))
            setTyping(false)
            messages.add(Message(makeId(), Message.Role.BOT, Message.Body.Text(line), System.currentTimeMillis()))
            scrollTick++
            haptic(Haptic.SOFT)
            pause(if (fast) 80L else 160L)
        }
    }
}
