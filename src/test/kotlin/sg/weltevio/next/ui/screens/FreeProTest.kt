package sg.weltevio.next.ui.screens

import android.app.Activity
import android.os.Looper
import android.view.View
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import org.robolectric.annotation.Config
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad
import sg.weltevio.next.NextApplication
import sg.weltevio.next.ui.start.StandInRule

/** Free Pro from 我的's gift button: reward videos confirmed by the stand-in, the claim, the history. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyLoad.ON)
@Config(qualifiers = "w411dp-h891dp")
class FreeProTest {
    private val standIn = StandInRule(onboardingChat = false)
    private val compose = createEmptyComposeRule()

    /** The stand-in is up before the compose rule first makes the app build its APIs. */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(standIn).around(compose)

    @Test
    fun threeVideosEarnProAndTheHistoryListsIt() {
        val backend = standIn.backend
        // No wait between videos, so that the test watches three in a row.
        backend.store.freeProCooldownSeconds = 0
        backend.createUser("13900003001", "password123", "小满")
        val app = ApplicationProvider.getApplicationContext<NextApplication>()
        runBlocking { app.authRepository.login("13900003001", "password123").getOrThrow() }

        val page = compose.openFromProfile(hasContentDescription("免费拿 Pro"))
        for (watched in 0..2) {
            compose.waitUntilShown(hasText("看视频领碎片（$watched/3）"), 10_000)
            compose.onNodeWithText("看视频领碎片（$watched/3）").performClick()
            compose.waitUntil(10_000) { closeAdOnceWatched(page) }
            compose.waitUntilShown(hasText("已收集 ${watched + 1}/3 枚"), 10_000)
        }
        // The stand-in's reward for three fragments is a day of Pro.
        compose.waitUntilShown(hasText("领取 24 小时 Pro"), 10_000)
        compose.onNodeWithText("领取 24 小时 Pro").performClick()
        compose.waitUntilShown(hasText("🎉 领到啦"), 10_000)
        compose.onNodeWithText("太好了").performClick()
        compose.waitUntil(10_000) { runBlocking { app.userStore.user.first() }?.isPro == true }

        compose.onNodeWithContentDescription("领取记录").performClick()
        compose.waitUntilShown(hasText("免费会员"), 10_000)
    }

    /** Once the ad shows, the user watches it to its end (the clock runs on) and closes it; true once closed. */
    private fun closeAdOnceWatched(page: ActivityScenario<Activity>): Boolean {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        var closed = false
        page.onActivity { activity ->
            val found = ArrayList<View>()
            activity.window.decorView.findViewsWithText(found, "Close", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION)
            found.firstOrNull()?.let { close ->
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
                closed = close.performClick()
            }
        }
        return closed
    }
}
