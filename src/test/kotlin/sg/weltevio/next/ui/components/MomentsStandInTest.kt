/*
 * Exercises the home feed's match envelopes, pulls, refills and read-all against one
 * BackendStandIn shared by the class. The backend matches diaries by overlapping text. signIn
 * gives each test a fresh account from an AtomicInteger, so tests see only the diaries they post
 * themselves. Each test posts diaries, loads listMomentsV2 into diaryRepository when it needs the
 * listing, and composes one screen. Server state is read back through unreadMomentsOf, and UI
 * state through semantics text and ShadowToast. Several waits idle the main looper by one 16 ms
 * frame per poll, so delayed main-thread work keeps moving.
 */
package sg.weltevio.next.ui.components

import android.app.Activity
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.animation.core.Animatable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import com.google.gson.JsonObject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import sg.weltevio.next.NextApplication
import sg.weltevio.next.ui.screens.EnvelopeDetailActivity
import sg.weltevio.next.ui.screens.HomeScreenBoxContent
import sg.weltevio.next.ui.screens.MomentDetailScreen
import sg.weltevio.next.ui.screens.ReadAllMomentsButton
import sg.weltevio.next.ui.screens.onboarding.OnboardingTour
import java.time.Duration
import java.util.concurrent.atomic.AtomicInteger
import stub.backend.BackendStandIn

/**
 * The home feed's matches and pulls as a user meets them, against the backend stand-in (which
 * matches diaries by text overlap): the express envelope stack, the envelope detail, and the pull.
 */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class MomentsStandInTest {
    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()

    private lateinit var app: NextApplication
    private lateinit var me: BackendStandIn.Account
    private lateinit var myPhone: String

    /**
     * Runs after the compose rule has launched its activity, whose application is the
     * NextApplication under test.
     */
    @Before
    fun signIn() = runBlocking<Unit> {
        app = compose.activity.application as NextApplication
        // For example, a counter value of 1 gives "139" + 10000001 = "13910000001".
        myPhone = "139" + (10_000_000 + accounts.incrementAndGet())
        me = backend.createUser(myPhone, "password123", "小满")
        app.authRepository.login(myPhone, "password123").getOrThrow()
    }

    @Test
    fun aMatchedDiaryArrivesAsAnEnvelopeAndOpeningItReadsIt() = runBlocking<Unit> {
        // Other prefixes with the same counter keep every phone number in the class distinct.
        val stranger = backend.createUser("137" + (10_000_000 + accounts.incrementAndGet()), "password123", "阿远")
        post(stranger, "今天在海边看日落，风很大，心情很好")
        // My diary is posted after the stranger's, so publishing it finds the stranger's diary as
        // a match.
        post(me, "今天去海边看日落，心情很好")
        app.diaryRepository.listMomentsV2().getOrThrow()
        compose.setContent {
            val moments by app.diaryRepository.allMoments.collectAsState(emptyList())
            val statuses by app.diaryRepository.homeMomentStatusItems.collectAsState()
            ExpressEnvelopeStack(
                moments = moments,
                statuses = statuses,
                diaryRepository = app.diaryRepository,
                chatRepository = app.chatRepository,
                stickerRepository = app.stickerRepository,
                onNavigateToUserProfile = {},
                onReEditRejectedDiary = { _, _ -> },
            )
        }
        compose.waitUntilAtLeastOneExists(hasText("为你找到了 1 条同频，请查收"), 15_000)

        compose.onAllNodes(hasClickAction()).onFirst().performClick()
        // The start is only recorded, so the test launches the detail itself with the recorded
        // intent.
        val opened = shadowOf(compose.activity).nextStartedActivityForResult
        assertEquals(EnvelopeDetailActivity::class.java.name, opened.intent.component?.className)

        val detail = ActivityScenario.launchActivityForResult<EnvelopeDetailActivity>(opened.intent)
        compose.waitUntilAtLeastOneExists(hasText("今天在海边看日落，风很大，心情很好"), 15_000)
        // The page on screen is read on the server, so the next listing no longer brings it.
        compose.waitUntil(15_000) { unreadMomentsOf(me) == 0 }

        detail.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        // The envelope folds back before the detail finishes; its frames come from the main looper.
        compose.waitUntil(15_000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
            runCatching { detail.result }.isSuccess
        }
        assertEquals(Activity.RESULT_OK, detail.result.resultCode)
        val result = detail.result.resultData
        // One moment read, and the all-read flag set.
        assertEquals(1, result.getStringArrayListExtra(EnvelopeDetailActivity.EXTRA_READ_MOMENT_OIDS)?.size)
        assertTrue(result.getBooleanExtra(EnvelopeDetailActivity.EXTRA_ALL_READ, false))

        // Back on home the read envelope is cleared away.
        shadowOf(compose.activity).receiveResult(opened.intent, Activity.RESULT_OK, result)
        compose.waitUntilAtLeastOneExists(hasText("这里还没有信封"), 15_000)
    }

    @Test
    fun aPullBringsAStrangersDiaryUntilTheFreeDailyQuotaIsUsed() {
        // Four strangers post one diary each, and this account posts none, so only pulls can bring
        // anything.
        repeat(4) { index ->
            val stranger = backend.createUser("136" + (10_000_000 + accounts.incrementAndGet()), "password123", "路人$index")
            post(stranger, "第${index}次在路上遇见一只猫")
        }
        val isRefreshing = mutableStateOf(false)
        val showUnlockAdDialog = mutableStateOf(false)
        // Home's own scope runs on the main thread with its frame clock.
        val scope = CoroutineScope(AndroidUiDispatcher.Main)
        compose.setContent {
            val moments by app.diaryRepository.allMoments.collectAsState(emptyList())
            ExpressEnvelopeStack(
                moments = moments,
                diaryRepository = app.diaryRepository,
                chatRepository = app.chatRepository,
                stickerRepository = app.stickerRepository,
                onNavigateToUserProfile = {},
                onReEditRejectedDiary = { _, _ -> },
            )
        }
        // Each pull ends with refreshing off and either one more toast or the unlock dialog.
        // Taking the toast count first tells a new toast from an old one; for example, the first
        // pull needs the count to go from 0 to 1.
        fun pull() {
            val toastsBefore = ShadowToast.shownToastCount()
            compose.runOnUiThread {
                // false is passed where InterstitialAdsFlow passes its pro flag, so these pulls
                // run as a free account.
                HomeScreenBoxContent.performPull(
                    scope, isRefreshing, noHaptics, app.diaryRepository, OnboardingTour, false,
                    compose.activity, Animatable(0f), showUnlockAdDialog,
                )
            }
            compose.waitUntil(15_000) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
                !isRefreshing.value && (ShadowToast.shownToastCount() > toastsBefore || showUnlockAdDialog.value)
            }
        }

        pull()
        assertEquals("为你发现了新内容", ShadowToast.getTextOfLatestToast())
        // The pulled diary waits in its own envelope on home.
        compose.waitUntilAtLeastOneExists(hasText("为你找到了 1 条同频，请查收"), 15_000)

        pull()
        pull()
        // After three pulls the unlock dialog has not been offered.
        assertEquals(false, showUnlockAdDialog.value)
        // A free account gets three pulls a day; the fourth offers the unlock sheet instead.
        pull()
        assertEquals(true, showUnlockAdDialog.value)
        // Every successful pull adds one moment under the shared "PULL" envelope, so three pulls
        // made three moments and the fourth added none.
        assertEquals(3, runBlocking { app.diaryRepository.allMoments.first() }.count { it.diary_oid == "PULL" })
    }

    @Test
    fun refillingAnEnvelopeAddsNewMatchesOnceADayForFreeAccounts() = runBlocking<Unit> {
        // Publishing matches three diaries at once, so the fourth is left for the refill.
        repeat(4) { index ->
            val stranger = backend.createUser("135" + (10_000_000 + accounts.incrementAndGet()), "password123", "同路$index")
            // Every text starts like my diary, so all four strangers overlap with it.
            post(stranger, "下雨天在窗边听歌，第${index}首")
        }
        post(me, "下雨天在窗边听歌")
        app.diaryRepository.listMomentsV2().getOrThrow()
        // The first moment of the listing is the only one the screen starts with.
        val first = app.diaryRepository.allMoments.first().first()
        compose.setContent {
            MomentDetailScreen(
                moments = listOf(first),
                initialMomentOid = first.oid,
                diaryRepository = app.diaryRepository,
                chatRepository = app.chatRepository,
                stickerRepository = app.stickerRepository,
                onBack = {},
                onMomentAction = { _, _ -> },
                onMomentsRead = {},
                onNavigate = {},
                openedFromEnvelope = true,
            )
        }
        // Two nodes can carry this text. Leaving out the one with the swipe description keeps only
        // the clickable refill button.
        val refillButton = hasText("续杯") and hasClickAction() and !hasContentDescription("滑动到同频续杯")
        compose.onNodeWithContentDescription("滑动到同频续杯").performClick()
        compose.waitUntilAtLeastOneExists(refillButton, 15_000)
        compose.onNode(refillButton).performClick()
        // The new match is added after the loaded one and shown.
        compose.waitUntilAtLeastOneExists(hasText("2 / 2"), 15_000)

        compose.onNodeWithContentDescription("滑动到同频续杯").performClick()
        compose.waitUntilAtLeastOneExists(refillButton, 15_000)
        compose.onNode(refillButton).performClick()
        // A second refill on the same day is refused with this message.
        compose.waitUntilAtLeastOneExists(hasText("续杯次数用完了"), 15_000)
    }

    @Test
    fun readingAllMomentsClearsTheReminders() = runBlocking<Unit> {
        val stranger = backend.createUser("134" + (10_000_000 + accounts.incrementAndGet()), "password123", "阿青")
        post(stranger, "周末去爬山，山顶的风很舒服")
        post(me, "周末去爬山，山顶风很大")
        app.diaryRepository.listMomentsV2().getOrThrow()
        val isReading = mutableStateOf(false)
        val showDialog = mutableStateOf(true)
        compose.setContent {
            // showDialog starts true, so the confirmation is on screen from the first frame.
            ReadAllMomentsButton(CoroutineScope(AndroidUiDispatcher.Main), app.diaryRepository, compose.activity, isReading, showDialog)
        }
        compose.onNodeWithText("确定").performClick()

        compose.waitUntil(15_000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
            // The dialog closes once reading everything has finished.
            !showDialog.value
        }
        assertEquals("已读 1 条同频", ShadowToast.getTextOfLatestToast())
        assertEquals(0, unreadMomentsOf(me))
        // The local repository is emptied as well as the server.
        assertTrue(app.diaryRepository.allMoments.first().isEmpty())
    }

    private fun post(account: BackendStandIn.Account, content: String) {
        val response = backend.request(account.token, "POST", "api/v1/diary/create/", mapOf("content" to content))
        assertEquals(0, response.get("code").asInt)
    }

    /**
     * Counts every moment across all items of the v2 listing. For example, items holding 1 and 2
     * moments give 3.
     */
    private fun unreadMomentsOf(account: BackendStandIn.Account): Int {
        val items = backend.request(account.token, "POST", "api/v2/moments/", emptyMap())
            .getAsJsonObject("data").getAsJsonObject("data").getAsJsonArray("items")
        return items.sumOf { (it as JsonObject).getAsJsonArray("moments").size() }
    }

    /**
     * performPull needs a HapticFeedback, and this one does nothing.
     */
    private val noHaptics = object : HapticFeedback {
        override fun performHapticFeedback(hapticFeedbackType: HapticFeedbackType) = Unit
    }

    companion object {
        @JvmField
        @ClassRule
        val backend = BackendStandIn()
        /**
         * Shared by all tests in the class, so each signIn and each stranger gets a new number.
         */
        private val accounts = AtomicInteger()
    }
}
