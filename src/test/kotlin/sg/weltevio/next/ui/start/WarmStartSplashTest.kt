package sg.weltevio.next.ui.start

import android.content.Intent
import android.os.Looper
import android.view.View
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad
import sg.weltevio.next.MainActivity
import sg.weltevio.next.NextApplication
import sg.weltevio.next.ads.PangleAdManager
import sg.weltevio.next.ads.SplashAdGate
import sg.weltevio.next.ui.screens.SettingsPageActivity
import sg.weltevio.next.ui.screens.waitUntilShown

/**
 * A free user's return from the background: the splash ad over home, where MainActivity draws it,
 * and none marked showing when another activity comes to the front.
 */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyLoad.ON)
@Config(qualifiers = "w411dp-h891dp")
class WarmStartSplashTest {
    private val standIn = StandInRule(onboardingChat = false)
    private val compose = createEmptyComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(standIn).around(compose)

    /**
     * The process's foreground signal. The packaged manifest lacks the startup provider that drives
     * it, so the test moves it as the app leaves and comes back.
     */
    private val process get() = ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry

    @Test
    fun theSplashShowsOnlyWhereMainActivityDrawsIt() {
        standIn.backend.createUser("13800000081", "password123", "小满")
        val app = ApplicationProvider.getApplicationContext<NextApplication>()
        runBlocking { app.authRepository.login("13800000081", "password123").getOrThrow() }
        ActivityScenario.launch(MainActivity::class.java).use { main ->
            // Consent given on this start, so the cold start asked for no splash.
            compose.waitUntilShown(hasText("同意"), 15_000)
            compose.onNodeWithText("同意").performClick()
            runBlocking { app.adConfigRepository.refresh().getOrThrow() }
            compose.waitUntil(15_000) { advance(); PangleAdManager.isSdkReady() }
            process.handleLifecycleEvent(Lifecycle.Event.ON_START)

            main.moveToState(Lifecycle.State.CREATED)
            ActivityScenario.launch<SettingsPageActivity>(
                Intent(app, SettingsPageActivity::class.java).putExtra("extra_settings_page", "ABOUT")
            ).use { settings ->
                leaveAndComeBack(settings)
                assertFalse(SplashAdGate.isShowing.value)
                // The interstitial gates wait on nothing.
                assertTrue(SplashAdGate.isFinished.value)
            }

            leaveAndComeBack(main)
            compose.waitUntil(15_000) { advance(); skipButtons(main).isNotEmpty() }
            assertTrue(SplashAdGate.isShowing.value)
            // The stand-in's splash closes on its countdown and the gate lets go.
            compose.waitUntil(15_000) { advance(); SplashAdGate.isFinished.value }
            assertFalse(SplashAdGate.isShowing.value)
        }
    }

    private fun leaveAndComeBack(scenario: ActivityScenario<*>) {
        scenario.moveToState(Lifecycle.State.CREATED)
        process.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
        scenario.moveToState(Lifecycle.State.RESUMED)
        process.handleLifecycleEvent(Lifecycle.Event.ON_START)
    }

    /** The stand-in SDK's splash is a plain view in the screen's ad container with a Skip button. */
    private fun skipButtons(main: ActivityScenario<MainActivity>): List<View> = ArrayList<View>().also { found ->
        main.onActivity { it.window.decorView.findViewsWithText(found, "Skip", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION) }
    }

    /** One frame of time for the main looper and for the composition's effects. */
    private fun advance() {
        compose.mainClock.advanceTimeBy(16)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
    }
}
