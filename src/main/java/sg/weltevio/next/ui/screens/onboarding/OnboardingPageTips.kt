/*
 * Runs per-page onboarding tip bubbles for the chat and profile pages. When a page appears,
 * pageShown checks whether that page's key is still in the user's pending set in
 * ChatOnboardingStore, and then waits a short delay on the main dispatcher. After the delay, begin
 * removes the page from the store and loads its tips. Screens report target bounds through report;
 * tips that need a target are dropped when no bounds exist. next and targetUsed move index forward
 * until finish clears the state.
 */
package sg.weltevio.next.ui.screens.onboarding

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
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

/**
 * 各页「页面气泡」的状态。
 *
 * 自动弹出由 [pendingPage] 控制：[pageShown] 在进入某页满足条件后设 [pendingPage] 并起停留定时器，
 * 时间一到再起本页气泡。目标坐标经 [report]/[frame] 上报。
 */
object OnboardingPageTips {

    enum class Page(val key: String) { CHAT("chat"), PROFILE("profile") }

    enum class Target(val round: Boolean = false) {
        AVATAR(true), BACKGROUND(false), PROFILE_INFO(false), STATS(false),
        SETTINGS(true), CHAT_ROW(false), LIT_ONLY(false), FRIENDS(true), ASSISTANT(false),
    }

    data class Tip(
        val target: Target?,
        val lines: List<String>,
        val skipsWithoutTarget: Boolean = false,
        val passesThrough: Boolean = false,
    )

    private var startJob: Job? = null

    /**
     * SupervisorJob keeps one failed timer from cancelling the scope, and Main.immediate keeps the
     * writes to Compose state on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    // —— 状态 ——
    var page by mutableStateOf<Page?>(null)
        private set
    var tips by mutableStateOf<List<Tip>>(emptyList())
        private set
    var index by mutableIntStateOf(0)
        private set
    var pendingPage by mutableStateOf<Page?>(null)
        internal set

    /** 环形坐标上报：变化才写，避免无谓重组。 */
    private val frames = mutableStateMapOf<Target, Rect>()

    /** 起新用户：把各页气泡设为待弹出。 */
    fun arm(userOid: String) {
        // The store holds page keys rather than enum values, so every Page's key is written here.
        ChatOnboardingStore.setPendingPageTips(userOid, Page.entries.map { it.key }.toSet())
    }

    fun report(target: Target, bounds: Rect?) {
        val b = bounds
        if (b == null) {
            frames.remove(target)
        } else if (frames[target] != b) {
            frames[target] = b
        }
    }

    fun frame(target: Target?): Rect? = target?.let { frames[it] }

    /**
     * 某页显示时调用：先取消此前的待开定时器；若该页在待弹出名单里且当前没有气泡，
     * 则延迟后（[allowed] 允许时）起本页气泡。
     */
    fun pageShown(page: Page, userOid: String?, allowed: () -> Boolean) {
        // Cancelling first means that switching pages quickly leaves at most one start timer
        // running.
        startJob?.cancel()
        pendingPage = null
        if (userOid == null) return
        // While a page's tips are showing, no other page can start and replace that sequence
        // partway through.
        if (this.page != null) return
        if (page.key !in ChatOnboardingStore.pendingPageTips(userOid)) return
        pendingPage = page
        startJob = scope.launch {
            // 个人页延迟短些。
            delay(if (page == Page.PROFILE) 300L else 800L)
            // pendingPage is cleared before the allowed check, so it also ends up null when the
            // bubbles are not started.
            pendingPage = null
            // 条件只决定起不起本页气泡。
            if (allowed()) begin(page, userOid)
        }
    }

    /** 离开某页时取消其待开定时器。 */
    fun pageHidden() {
        startJob?.cancel()
        pendingPage = null
    }

    fun targetUsed(target: Target) {
        // Taps on any target other than the highlighted one do not advance the tips.
        if (current?.target == target) next()
    }

    fun next() {
        if (page == null) return
        // With 5 tips, index 4 gives 4 >= 4, so next calls finish instead of moving index to 5.
        if (isLast) finish() else index += 1
    }

    fun finish() {
        page = null
        tips = emptyList()
        index = 0
    }

    internal fun begin(page: Page, userOid: String) {
        ChatOnboardingStore.setPendingPageTips(
            userOid,
            ChatOnboardingStore.pendingPageTips(userOid) - page.key,
        )
        // On CHAT, if LIT_ONLY and ASSISTANT have no reported bounds, 3 of the 5 tips remain.
        val next = tipsFor(page).filterNot { it.skipsWithoutTarget && frame(it.target) == null }
        if (next.isEmpty()) return
        tips = next
        index = 0
        this.page = page
    }

    val current: Tip? get() = page?.let { tips.getOrNull(index) }

    /**
     * An empty tips list gives 0 >= -1, so the state counts as last.
     */
    val isLast: Boolean get() = index >= tips.size - 1

    fun tipsFor(page: Page): List<Tip> = when (page) {
        Page.PROFILE -> listOf(
            Tip(Target.AVATAR, listOf("这是你的个人主页～", "点头像就能换一张。点亮你的人，第一眼看到的就是它。"), passesThrough = true),
            Tip(Target.BACKGROUND, listOf("头像后面这一大片是主页背景，点一下就能换成你喜欢的图～"), passesThrough = true),
            Tip(Target.PROFILE_INFO, listOf("再写一句个性签名，点这里就能改。", "一句话就够，让同频的人更快认识你～"), passesThrough = true),
            Tip(Target.STATS, listOf("你发过的动态、图片、点亮过的，都记在这里，点开就能翻。")),
            Tip(Target.SETTINGS, listOf("主题色、字体、通知、隐私……都在设置里，随时来调。")),
        )
        Page.CHAT -> listOf(
            Tip(Target.CHAT_ROW, listOf("这里是聊天～", "你打过招呼的人回复了，会出现在这里，还会有红点提醒。")),
            Tip(Target.LIT_ONLY, listOf("只点亮了你、还没开口的人，收在「仅点亮」里，不会刷屏。"), skipsWithoutTarget = true),
            Tip(Target.FRIENDS, listOf("聊得来就加个好友吧！在 TA 的主页点「添加好友」，好友和好友申请都在这里。")),
            Tip(Target.ASSISTANT, listOf("不会用、遇到问题、有新想法，随时来问小客服～"), skipsWithoutTarget = true),
            Tip(null, listOf("聊天里能发语音、表情包、照片，还能送礼物；长按消息可以引用、撤回。", "遇到让你不舒服的人，右上角「⋯」里可以举报、拉黑。")),
        )
    }
}
