package sg.weltevio.next.ui.components

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import androidx.activity.ComponentActivity
import androidx.compose.animation.core.Animatable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import java.time.Duration
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import sg.weltevio.next.NextApplication
import sg.weltevio.next.ads.PangleAdManager
import sg.weltevio.next.data.local.AdGateStateStore
import sg.weltevio.next.ui.screens.ChatDetailActivity
import sg.weltevio.next.ui.screens.EnvelopeDetailActivity
import sg.weltevio.next.ui.screens.HomeScreenBoxContent
import sg.weltevio.next.ui.screens.onboarding.OnboardingTour
import stub.backend.BackendStandIn

/**
 * The full-screen interstitials as the stand-in's ads config places them: on leaving an echo, after
 * a pull envelope (every third pull) and on leaving a chat (every third exit). A free account meets
 * each; a Pro account (its own class: the ad singletons keep the first application's activities) none.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class InterstitialAdsTest : InterstitialAdsFlow(pro = false) {
    @Test
    fun aFreeAccountMeetsEachInterstitial() = leaveEachPlace()
}

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class InterstitialAdsProTest : InterstitialAdsFlow(pro = true) {
    @Test
    fun aProAccountMeetsNone() = leaveEachPlace()
}

@OptIn(ExperimentalTestApi::class)
abstract class InterstitialAdsFlow(private val pro: Boolean) {
    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()

    private lateinit var app: NextApplication

    protected fun leaveEachPlace() = runBlocking<Unit> {
        app = compose.activity.application as NextApplication
        val suffix = 10_000_000 + accounts.incrementAndGet()
        val me = backend.createUser("139$suffix", "password123", "小满")
        if (pro) backend.grantPro(me.oid)
        app.authRepository.login("139$suffix", "password123").getOrThrow()
        // The consent dialog's call, then the ads config as the app's start reads it.
        app.acceptPrivacyConsent()
        app.adConfigRepository.refresh().getOrThrow()
        compose.waitUntil(15_000) { advance(); PangleAdManager.isSdkReady() }
        // One stranger's diary echoes this account's; three others wait to be pulled.
        val strangers = (1..4).map { backend.createUser("13$it$suffix", "password123", "路人$it") }
        post(strangers[0], "今天在海边看日落，风很大，心情很好")
        post(me, "今天去海边看日落，心情很好")
        strangers.drop(1).forEachIndexed { index, stranger -> post(stranger, "第${index}次在路上遇见一只猫") }
        app.diaryRepository.listMomentsV2().getOrThrow()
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

        // An echo read to its end and left.
        val echoes = app.diaryRepository.allMoments.first()
        openEnvelopeAndReturn(Intent()
            .putExtra(EnvelopeDetailActivity.EXTRA_DIARY_OID, echoes.first().diary_oid)
            .putStringArrayListExtra(EnvelopeDetailActivity.EXTRA_READ_MOMENT_OIDS, ArrayList(echoes.map { it.oid }))
            .putExtra(EnvelopeDetailActivity.EXTRA_ALL_READ, true))
        assertInterstitial(shown = !pro)
        compose.waitUntil(15_000) { advance(); runBlocking { app.diaryRepository.allMoments.first() }.isEmpty() }

        // Three pulls, then the pulled envelope opened and closed.
        val scope = CoroutineScope(AndroidUiDispatcher.Main)
        val isRefreshing = mutableStateOf(false)
        repeat(3) {
            compose.runOnUiThread {
                HomeScreenBoxContent.performPull(
                    scope, isRefreshing, noHaptics, app.diaryRepository, OnboardingTour, pro,
                    compose.activity, Animatable(0f), mutableStateOf(false),
                )
            }
            compose.waitUntil(15_000) { advance(); !isRefreshing.value }
        }
        compose.waitUntilAtLeastOneExists(hasText("为你找到了 3 条同频，请查收"), 15_000)
        openEnvelopeAndReturn(Intent().putExtra(EnvelopeDetailActivity.EXTRA_DIARY_OID, "PULL").putExtra(EnvelopeDetailActivity.EXTRA_IS_PULL, true))
        assertInterstitial(shown = !pro)

        // A chat left three times; the home below comes back to the front each time.
        val chatOid = app.chatRepository.openChat(strangers[0].oid).getOrThrow().oid
        repeat(3) {
            ActivityScenario.launch<ChatDetailActivity>(
                Intent(app, ChatDetailActivity::class.java).putExtra("extra_chat_oid", chatOid)
            ).use { chat ->
                compose.waitUntil(15_000) { advance(); compose.onAllNodes(hasTestTag("chat_input")).fetchSemanticsNodes().isNotEmpty() }
                chat.onActivity { it.onBackPressedDispatcher.onBackPressed() }
                compose.activityRule.scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
            }
        }
        assertInterstitial(shown = !pro)
        if (pro) {
            assertEquals(1, AdGateStateStore.echoInterstitialExitCount)
            assertEquals(3, AdGateStateStore.interstitialPullCount)
            assertEquals(3, AdGateStateStore.chatInterstitialExitCount)
        }
        app.sseManager.disconnect()
    }

    /** Opens the only envelope and hands the stack the detail's result. */
    private fun openEnvelopeAndReturn(result: Intent) {
        compose.onAllNodes(hasClickAction()).onFirst().performClick()
        val opened = shadowOf(compose.activity).nextStartedActivityForResult
        assertEquals(EnvelopeDetailActivity::class.java.name, opened.intent.component?.className)
        shadowOf(compose.activity).receiveResult(opened.intent, Activity.RESULT_OK, result)
    }

    /** The stand-in SDK's full-screen ad is a layer over the activity with a Close button. */
    private fun closeButtons(): List<View> =
        ArrayList<View>().also { compose.activity.window.decorView.findViewsWithText(it, "Close", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION) }

    private fun assertInterstitial(shown: Boolean) {
        if (shown) {
            compose.waitUntil(15_000) { advance(); closeButtons().isNotEmpty() }
            closeButtons().single().performClick()
        } else {
            // A second of main-looper time: every delayed try has run.
            repeat(60) { advance() }
            assertTrue(closeButtons().isEmpty())
        }
    }

    /** One frame of time for the main looper and for the composition's effects (the delayed pull ad). */
    private fun advance() {
        compose.mainClock.advanceTimeBy(16)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
    }

    private fun post(account: BackendStandIn.Account, content: String) {
        assertEquals(0, backend.request(account.token, "POST", "api/v1/diary/create/", mapOf("content" to content)).get("code").asInt)
    }

    private val noHaptics = object : HapticFeedback {
        override fun performHapticFeedback(hapticFeedbackType: HapticFeedbackType) = Unit
    }

    companion object {
        @JvmField
        @ClassRule
        val backend = BackendStandIn()
        private val accounts = AtomicInteger()
    }
}
