/*
 * Signs a fresh user in through the repository, then launches MainActivity so home opens already
 * signed in. The test clears the consent and usage-help dialogs, switches to the chat and me tabs,
 * and taps settings. Robolectric only records started activities, so the settings page is checked
 * through the intent the shadow captured rather than opened.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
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
import sg.weltevio.next.ui.start.StandInRule

/** The home shell as a signed-in user meets it from the app's start. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyLoad.ON)
@Config(qualifiers = "w411dp-h891dp")
class HomeScreenTest {
    private val standIn = StandInRule(onboardingChat = false)
    /**
     * This is a getter, so standIn.backend is read once the outer rule has set it up.
     */
    private val backend get() = standIn.backend
    private val compose = createEmptyComposeRule()

    /** The stand-in is up before the compose rule first makes the app build its APIs. */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(standIn).around(compose)

    @Test
    fun homeShowsTheTabsSwitchesThemAndOpensSettings() {
        backend.createUser("13800000061", "password123", "小满")
        val app = ApplicationProvider.getApplicationContext<NextApplication>()
        // Logged in before launch, so home starts signed in.
        runBlocking { app.authRepository.login("13800000061", "password123").getOrThrow() }

        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.waitUntilAtLeastOneExists(hasText("同意"), 15_000)
            compose.onNodeWithText("同意").performClick()
            // Once consent is given, usage help opens by itself the first time.
            compose.waitUntilAtLeastOneExists(hasText("使用帮助"), 15_000)
            compose.onNodeWithText("知道了").performClick()
            // The home settings icon marks home as shown once both dialogs are gone.
            compose.waitUntilAtLeastOneExists(hasContentDescription("首页设置"), 15_000)

            compose.onNodeWithText("聊天").performClick()
            // A new user has no chats, so the chat tab shows its empty text.
            compose.waitUntilAtLeastOneExists(hasText("还没有聊天"), 15_000)

            compose.onNodeWithText("我的").performClick()
            // The me tab shows the user's nickname.
            compose.waitUntilAtLeastOneExists(hasText("小满"), 15_000)
            compose.onNodeWithContentDescription("设置").performClick()

            // If nothing was started, nextStartedActivity is null and the test fails at this call.
            scenario.onActivity { activity ->
                assertEquals(
                    SettingsPageActivity::class.java.name,
                    shadowOf(activity).nextStartedActivity.component?.className,
                )
            }
        }
    }
}
