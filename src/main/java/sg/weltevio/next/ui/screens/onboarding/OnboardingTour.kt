package sg.weltevio.next.ui.screens.onboarding

import android.os.SystemClock
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Rect
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import sg.weltevio.next.data.local.ChatOnboardingStore
import sg.weltevio.next.data.local.HomeUsageHelpStore

/**
 * Onboarding tour state holder
 *
 * Drives the first-entry story: waiting for matches -> echo arrives ->
 * open / light / greet -> browse -> back home -> finale, plus the one-off
 * pull-down tip. The current step is checkpointed in [ChatOnboardingStore]
 * so an interrupted tour can resume.
 *
 * The state machine is UI-free: screens only ask questions (isActive,
 * blocksDetailClose, locksDetailPaging) and report events ([pageChanged],
 * [envelopeOpened], ...).
 */
object OnboardingTour {

    /** The tour's steps. */
    enum class Step {
        /** Waiting for the first matches. */
        WAITING,
        /** Matches arrived; the envelope waits to be opened. */
        ARRIVED,
        /** The tour envelope was opened. */
        OPENED,
        /** The matched entry was lit up. */
        LIT,
        /** The greeting was sent. */
        GREETED,
        /** Swipe through the remaining entries. */
        BROWSE,
        /** Last entry; close to go on. */
        LAST,
        /** Back on home. */
        HOME,
        /** The tour envelope is still on home and gets opened again. */
        REVISIT,
        /** Pull-down tip. */
        PULL,
        /** The pull-down was done. */
        PULLED,
        /** Wrap-up; ends when the banner is closed. */
        FINALE
    }

    /** A posted text rising toward the detail page: text, origin,
     *  and whether it has landed. */
    data class Flight(val text: String, val from: Rect, val landed: Boolean = false)

    const val VISIBLE_LINES = 7

    var step by mutableStateOf<Step?>(null)
        private set

    /** The entry the tour opens; null when none was given. */
    var diaryOid by mutableStateOf<String?>(null)
        private set

    val lines = mutableStateListOf<String>()
    var shownLines by mutableIntStateOf(0)
        private set
    /** Bumped when [lines] is replaced wholesale. */
    var linesGeneration by mutableIntStateOf(0)
        private set
    /**
     * 0 while waiting normally, 1 after 15 s and 2 after 45 s without
     * matches.
     */
    var waitingLong by mutableIntStateOf(0)
        private set

    var hidden by mutableStateOf(false)
        private set

    var flight by mutableStateOf<Flight?>(null)

    /** Bumped on every nudge. */
    var nudgeTick by mutableIntStateOf(0)
        private set

    var pullTipOnly = false
        private set

    private var pullTipReady = true
    var momentCount = 1
        private set
    var userOid: String? = null
        private set
    private var repository: OnboardingRepository? = null
    private var tokenProvider: () -> String? = { null }

    fun setRepository(repository: OnboardingRepository) {
        this.repository = repository
    }

    fun setTokenProvider(provider: () -> String?) {
        tokenProvider = provider
    }

    var tourEnvelopePresent by mutableStateOf(false)

    var envelopeBounds by mutableStateOf<Rect?>(null)
    var pullEnvelopeBounds by mutableStateOf<Rect?>(null)
    var likeBounds by mutableStateOf<Rect?>(null)
    var closeBounds by mutableStateOf<Rect?>(null)

    var replyPanelTop by mutableStateOf<Float?>(null)

    var greeting by mutableStateOf("")
        private set
    var greetingLoading by mutableStateOf(false)
        private set
    var greetingEnabled by mutableStateOf(true)
        private set

    /** 0 on a fresh load, bumped on every further one. */
    private var greetingVariant = 0
    var greetingTarget: String? = null
        private set

    /** Used when no generated greeting is available. */
    private val fallbackGreetings = listOf(
        "看到这条好有共鸣，你最近还好吗？",
        "我也有过差不多的时候！后来怎么样啦？",
        "被你这条戳到了，今天过得怎么样呀？"
    )

    val isActive: Boolean get() = step != null
    val isInDetail: Boolean
        get() = step in setOf(Step.OPENED, Step.LIT, Step.GREETED, Step.BROWSE, Step.LAST)
    val blocksDetailClose: Boolean get() =
        !closingReleased && step in setOf(Step.OPENED, Step.LIT, Step.GREETED, Step.BROWSE)
    val locksDetailPaging: Boolean get() = step == Step.OPENED || step == Step.LIT

    /** Lifts the close guard until the next step change. */
    fun releaseClosing() {
        closingReleased = true
    }
    private var closingReleased = false

    val allLinesShown: Boolean get() = shownLines >= lines.size

    /** Starts the tour for the given entry, with an optional flight of the
     *  posted text from [cardRect]. */
    fun prepare(userOid: String, diaryOid: String, post: String, cardRect: Rect?) {
        this.userOid = userOid
        // A blank entry is kept as null, meaning no particular envelope is required.
        this.diaryOid = diaryOid.ifBlank { null }
        ChatOnboardingStore.setTourDiaryOid(userOid, this.diaryOid)
        OnboardingPageTips.arm(userOid)
        // A flight is set only when there is an origin and non-blank text.
        flight = if (cardRect != null && post.isNotBlank()) Flight(post, cardRect) else null
        go(Step.WAITING)
    }

    /** Picks up a saved tour step when no step is alive. */
    fun resumeIfNeeded(userOid: String?) {
        if (step != null || userOid == null) return
        val stored = ChatOnboardingStore.tourStep(userOid) ?: return
        val saved = Step.entries.firstOrNull { it.name == stored } ?: return
        this.userOid = userOid
        diaryOid = ChatOnboardingStore.tourDiaryOid(userOid)
        when (saved) {
            Step.WAITING, Step.ARRIVED -> go(Step.WAITING)
            // Any saved detail-page step resumes at HOME, and ARRIVED resumes at WAITING so the
            // arrival is triggered again by home's matches.
            Step.OPENED, Step.LIT, Step.GREETED, Step.BROWSE, Step.LAST, Step.HOME, Step.REVISIT ->
                go(Step.HOME)
            Step.PULL, Step.PULLED, Step.FINALE -> go(Step.FINALE)
        }
    }

    /** Home reported its matches while the tour waits for them. */
    fun homeMoments(matchedCount: Int, status: String?) {
        // arrivalPending stops repeated match reports from queuing a second arrival. go() clears
        // it.
        if (step != Step.WAITING || arrivalPending) return
        if (matchedCount > 0) {
            // While the lines are hidden, there is nothing to finish reading, so the arrival
            // starts fresh right away.
            if (hidden) {
                report("echo_arrived")
                go(Step.ARRIVED)
                return
            }
            // Let the current lines be read before the arrival lines follow.
            arrivalPending = true
            // This stops the waiting clock so its reassuring lines are not appended behind a
            // pending arrival.
            waitJob?.cancel()
            whenLinesRead { report("echo_arrived"); go(Step.ARRIVED, continuing = true) }
        } else if (status == "no_match" || status == "rejected") {
            go(Step.HOME, listOf("这次没找到特别同频的，没关系～"))
        }
    }

    fun envelopeOpened(diaryOid: String) {
        val current = step ?: return
        if (current != Step.ARRIVED && current != Step.WAITING && current != Step.REVISIT) return
        // When the tour has an entry, envelopes of other entries are ignored. With no entry, any
        // envelope is accepted.
        if (this.diaryOid != null && this.diaryOid != diaryOid) return
        // Bounds of the previous detail page no longer apply.
        likeBounds = null
        closeBounds = null
        replyPanelTop = null
        // A revisit goes straight to browsing without reporting echo_opened again.
        if (current == Step.REVISIT) go(Step.BROWSE)
        else { report("echo_opened"); go(Step.OPENED) }
    }

    /** Loads the greeting for the matched entry ahead of the LIT step. */
    fun prefetchGreeting(matchedDiaryOid: String) {
        greetingEnabled = ChatOnboardingStore.showGreeting
        if (step == Step.OPENED && matchedDiaryOid.isNotBlank() && greetingEnabled &&
            (greetingTarget != matchedDiaryOid || (!greetingLoading && greeting.isBlank()))
        ) {
            switchGreetingTarget(matchedDiaryOid)
            loadGreeting(reset = true)
        }
    }

    fun lit(momentCount: Int, matchedDiaryOid: String) {
        if (step != Step.OPENED) return
        report("lit")
        this.momentCount = momentCount
        // greetingEnabled is refreshed before go(LIT) because the LIT lines are chosen from it.
        greetingEnabled = ChatOnboardingStore.showGreeting
        // This is computed before switchGreetingTarget, which clears the greeting and would hide
        // whether a load is still needed.
        val needPrefetch = greetingTarget != matchedDiaryOid || (greeting.isBlank() && !greetingLoading)
        if (greetingTarget != matchedDiaryOid) switchGreetingTarget(matchedDiaryOid)
        go(Step.LIT)
        if (needPrefetch && greetingEnabled) loadGreeting(reset = true)
    }

    fun greetingSent() {
        if (step != Step.LIT) return
        report("greeted")
        go(Step.GREETED)
    }

    fun pageChanged(index: Int, count: Int) {
        if (step !in setOf(Step.LIT, Step.GREETED, Step.BROWSE)) return
        momentCount = count
        // During LIT only the count is recorded, since paging is locked then.
        if (step == Step.LIT) return
        // The last page leads to LAST; with 5 entries, that is index 4. A single entry reaches
        // LAST this way only from BROWSE. From GREETED it gets there through the 4 s timer.
        if (index >= count - 1 && (count > 1 || step == Step.BROWSE))
            go(Step.LAST, continuing = true)
    }

    fun detailClosed() {
        if (step !in setOf(Step.OPENED, Step.LIT, Step.GREETED, Step.BROWSE, Step.LAST)) return
        // A close after a revisit replaces the HOME lines. HOME then runs afterHome again, which
        // revisits once more if the envelope is still there.
        if (revisiting) {
            go(Step.HOME, body = listOf("都看完啦！"))
            return
        }
        go(Step.HOME)
    }

    /**
     * The detail close was pressed while the tour holds it shut: nudge, and
     * add one explaining line per step.
     */
    fun closeBlocked() {
        val current = step ?: return
        nudge()
        val line = when (current) {
            Step.OPENED -> "先点亮看看 TA 是谁吧～"
            Step.LIT -> "先打个招呼吧～"
            Step.GREETED, Step.BROWSE -> "还有同频没看完哦，往左滑看完吧～"
            else -> return
        }
        // The explaining line is added once per step, while the nudge fires on every blocked
        // close. go() resets this.
        if (closeNudgedStep != current) {
            closeNudgedStep = current
            lineJob?.cancel()
            lines += line
            // The added line is revealed at once rather than queued.
            showLines(lines.size)
            scheduleLines()
        }
    }

    /** The step whose close-blocked line was already added. */
    private var closeNudgedStep: Step? = null
    fun nudge() {
        nudgeTick += 1
    }

    fun waitLonger() {
        lineJob?.cancel()
        hidden = true
    }

    /** Shows the pull-down tip alone when home stayed blank and the tip is
     *  still pending. */
    fun homeStayedBlank(userOid: String?) {
        if (step == null && pullTipReady && userOid != null &&
            ChatOnboardingStore.pullTipPending(userOid) &&
            OnboardingPageTips.page == null
        ) {
            this.userOid = userOid
            pullTipOnly = true
            pullEnvelopeBounds = null
            go(Step.PULL)
        }
    }

    fun homeLeft() {
        // Leaving home re-allows the tip and ends a tip-only tour.
        pullTipReady = true
        if (pullTipOnly) end()
    }

    fun pulled(found: Boolean) {
        if (step != Step.PULL) return
        report("pulled")
        userOid?.let { ChatOnboardingStore.setPullTipPending(it, false) }
        // Not finding anything keeps the read lines and swaps in a consolation line for PULLED's
        // own lines.
        if (found) return go(Step.PULLED)
        go(Step.PULLED, continuing = true, body = listOf("这次没拉到也没关系，过一会儿再来拉拉看～"))
    }

    fun finish() {
        // The pull-down tip alone only clears its pending flag and does not report done.
        if (pullTipOnly) userOid?.let { ChatOnboardingStore.setPullTipPending(it, false) }
        else report("done")
        end()
    }

    /** Reveals the next line early. */
    fun advanceLine() {
        if (shownLines >= lines.size) return
        lineJob?.cancel()
        showLines(shownLines + 1)
        scheduleLines()
    }

    private fun go(
        next: Step,
        lead: List<String> = emptyList(),
        continuing: Boolean = false,
        /** Replaces the step's own lines when given. */
        body: List<String>? = null
    ) {
        step = next; hidden = false
        closingReleased = false
        // The pull-down tip alone is not saved as a resume point.
        if (!pullTipOnly) userOid?.let { ChatOnboardingStore.setTourStep(it, next.name) }
        // Timers from the previous step are cancelled so they cannot act on the new one, such as
        // the GREETED auto-advance or the waiting clock.
        lineJob?.cancel(); waitJob?.cancel(); readJob?.cancel(); stepJob?.cancel()
        arrivalPending = false
        closeNudgedStep = null
        waitingLong = 0
        when (next) {
            Step.REVISIT -> revisiting = true
            Step.PULL, Step.PULLED, Step.FINALE -> revisiting = false
            else -> {}
        }

        val fresh = lead + (body ?: linesFor(next))

        // A continuing step keeps the lines already read and appends the new ones, revealing only
        // the first of them. With 3 lines and 2 shown, one unread line is dropped, 2 fresh lines
        // are added, and 3 are shown.
        if (continuing && lines.isNotEmpty()) {
            while (lines.size > shownLines) lines.removeAt(lines.lastIndex)   // drop unread leftovers
            val seen = lines.size
            lines.addAll(fresh)
            showLines(seen + 1)
        } else {
            lines.clear(); lines.addAll(fresh); linesGeneration++
            showLines(1)
        }
        scheduleLines()

        when (next) {
            Step.WAITING -> startWaitingClock()
            Step.GREETED -> {
                // Move on by itself after 4 s unless the step changed meanwhile.
                stepJob = scope.launch {
                    delay(4_000)
                    if (step != Step.GREETED) return@launch
                    // More than one entry leads to browsing, otherwise straight to the last step.
                    go(if (momentCount > 1) Step.BROWSE else Step.LAST, continuing = true)
                }
            }
            Step.HOME -> whenLinesRead { afterHome() }
            else -> {}
        }
    }

    /** Set while the arrival waits for the current lines to be read. */
    private var arrivalPending = false

    /** After the home lines were read: revisit the tour envelope if it is
     *  still on home, otherwise go to the finale. */
    internal fun afterHome() {
        if (step != Step.HOME) return
        if (tourEnvelopePresent) go(Step.REVISIT)
        else go(Step.FINALE,
            listOf("还有一个资深玩家的建议：发得越多，匹配越多！"),
            continuing = true)
    }

    private fun showLines(count: Int) {
        // This never reveals more lines than exist, so showLines(1) on an empty list gives 0.
        shownLines = count.coerceAtMost(lines.size)
        lastLineShownAt = SystemClock.uptimeMillis()
    }

    /** When the last line was revealed, in uptime millis. */
    private var lastLineShownAt = 0L

    /**
     * Reading time grows 70 ms per character from a 1.6 s base and is capped at 4.2 s. A
     * 10-character line gets 2 300 ms, and a 40-character line is capped at 4 200 ms.
     */
    private fun readingTime(line: String) = (1_600L + line.length * 70L).coerceAtMost(4_200L)

    private fun scheduleLines() {
        lineJob?.cancel()
        if (shownLines >= lines.size) return
        // The wait before the next line uses the reading time of the line currently last revealed.
        // The index is clamped for the case where nothing is shown yet.
        val current = lines[(shownLines - 1).coerceAtLeast(0)]
        lineJob = scope.launch {
            delay(readingTime(current))
            showLines(shownLines + 1)
            scheduleLines()
        }
    }
    /**
     * This polls every 150 ms until every line is revealed, then waits out the last line's
     * remaining reading time. It loops because lines may be appended during the wait. go() cancels
     * it, so the action never runs for a step that has been left.
     */
    private fun whenLinesRead(action: () -> Unit) {
        readJob?.cancel()
        readJob = scope.launch {
            while (true) {
                while (shownLines < lines.size) delay(150)
                // The last revealed line still needs its reading time.
                val last = lines.lastOrNull()
                if (last != null) {
                    // If the last line was shown at 10 000 ms with a reading time of 3 000 ms, and
                    // it is now 12 000 ms, this waits 1 000 ms and checks again.
                    val remaining = lastLineShownAt + readingTime(last) - SystemClock.uptimeMillis()
                    if (remaining > 0) {
                        delay(remaining)
                        continue
                    }
                }
                break
            }
            action()
        }
    }

    /** Adds a reassuring line after 15 s and another after 45 s of waiting. */
    private fun startWaitingClock() {
        waitJob = scope.launch {
            delay(15_000)
            if (step != Step.WAITING) return@launch
            waitingLong = 1
            lines += "同频池今天有点热闹，再等我一下下…"
            // Appended waiting lines are revealed at once, and their reading time starts now.
            showLines(lines.size)
            delay(30_000)
            if (step != Step.WAITING) return@launch
            waitingLong = 2
            lines += "还在找～你可以先四处逛逛，找到了会通知你。"
            showLines(lines.size)
        }
    }

    fun linesFor(step: Step): List<String> = when (step) {
        Step.WAITING -> listOf(
            "至此，你就正式开始 53Hz 之旅啦！",
            "你发布的每一篇动态都会进入「同频池」。我会帮你找到和你最同频的内容，推送给你。",
            "稍等一下，一般只要几秒～"
        )
        Step.ARRIVED -> listOf("来了！这就是我给你找到的同频内容！", "点开看看～")
        Step.OPENED -> listOf("这是另一个人写下的心事。", "想知道 TA 是谁吗？点亮它！")
        Step.LIT -> listOf(
            "点亮啦 ✓ 现在你能看到 TA 是谁了。",
            if (greetingEnabled) "打个招呼吧！第一句我帮你想好了～"
            else "打个招呼吧！说说这条让你想到了什么～"
        )
        Step.GREETED -> listOf("发出去啦！TA 回复了会第一时间通知你～")

        Step.BROWSE -> if (revisiting) listOf("往左滑，把同频都看完吧～")
                       else listOf("还有很多同频内容，往左滑看看更多吧。")
        Step.LAST -> listOf("看到最后一篇啦，看完点左上角的 ✕ 关闭就好～")

        Step.HOME -> listOf(
            "现在你正式是一位 53Hz 的资深玩家啦！",
            "就是这么简单：想说什么就说什么，我来负责帮你找到此刻的同频。",
            "认识、了解、成为好朋友，发现更多同好！"
        )

        Step.REVISIT -> listOf("还有同频没看完哦～", "点开把它看完吧！")

        Step.PULL -> listOf("首页空下来啦～教你一招：「拉一拉」，能捞到更多同频的内容。", "就在这里——往下拉！")

        Step.PULLED -> listOf("拉到啦！新的同频都装在这个信封里～", "以后首页空下来，随时来拉一拉，每次都有新发现。")

        Step.FINALE -> listOf(
            "至此教程结束，祝你 53Hz 愉快！🎉",
            "「聊天」和「我的」，第一次点开时我再带你认识一下～",
            "对了！还有一件事要记得：53Hz 是一面镜子。你认真写，它就认真匹配；你潦草，它也就应付你。",
            "祝你在这里找到真实的自己。"
        )
    }

    // ── Greeting ──

    /** A new matched entry starts with an empty greeting history. */
    private fun switchGreetingTarget(matchedDiaryOid: String) {
        greetingTarget = matchedDiaryOid
        greeting = ""
        previousGreetings.clear()
    }

    /** Greetings already shown for the current target. */
    private val previousGreetings = mutableListOf<String>()

    fun loadGreeting(reset: Boolean = false) {
        val target = greetingTarget ?: return
        val token = tokenProvider() ?: return
        // A reset restarts at variant 0, and each reload counts up. The variant also picks the
        // fallback, so variant 4 uses fallback index 1.
        greetingVariant = if (reset) 0 else greetingVariant + 1
        greetingLoading = true
        val variant = greetingVariant
        // This snapshot is sent with the request, so greetings added later do not change it.
        val previous = previousGreetings.toList()
        scope.launch {
            val result = runCatching { repository?.greeting(token, target, variant, previous) }
            // A null answer from the repository turns the greeting off.
            if (result.isSuccess && result.getOrNull() == null && repository != null) {
                ChatOnboardingStore.showGreeting = false
                greetingEnabled = false
                // The loading flag is cleared only when this is still the latest request for the
                // current target.
                if (variant == greetingVariant && target == greetingTarget) greetingLoading = false
                return@launch
            }
            val text = result.getOrNull()?.takeIf { it.isNotBlank() }
                ?: fallbackGreetings[variant % fallbackGreetings.size]
            // Only the latest request for the current target is applied.
            if (variant == greetingVariant && target == greetingTarget) {
                greeting = text
                previousGreetings += text
                greetingLoading = false
            }
        }
    }

    // ── internals ──

    private var lineJob: Job? = null
    private var readJob: Job? = null
    private var waitJob: Job? = null
    private var stepJob: Job? = null

    private fun end() {
        lineJob?.cancel(); waitJob?.cancel(); readJob?.cancel(); stepJob?.cancel()
        // Ending a full tour clears the resume point and leaves the pull-down tip pending. That
        // tip is held back until home is left once.
        if (!pullTipOnly) {
            userOid?.let {
                ChatOnboardingStore.setTourStep(it, null)
                ChatOnboardingStore.setPullTipPending(it, true)
                pullTipReady = false
            }
        }
        pullTipOnly = false
        HomeUsageHelpStore.markShown()
        step = null
        lines.clear()
        flight = null
        revisiting = false
    }

    private var revisiting = false

    /** Fire-and-forget progress report. */
    private fun report(milestone: String) {
        val token = tokenProvider() ?: return
        val repository = repository ?: return
        scope.launch {
            repository.progress(token, milestone)
        }
    }

    /**
     * SupervisorJob keeps one failing child from cancelling the other jobs, and Main.immediate
     * keeps the state writes on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
}
