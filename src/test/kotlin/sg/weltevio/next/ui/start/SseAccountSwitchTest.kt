package sg.weltevio.next.ui.start

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad

/** The real-time stream follows the account: a login opens it, a logout ends it, the next account gets its own. */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyLoad.ON)
@Config(qualifiers = "w411dp-h891dp")
class SseAccountSwitchTest {
    private val standIn = StandInRule(onboardingChat = false)
    private val backend get() = standIn.backend
    private val compose = mainActivityRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(standIn).around(compose)

    @Test
    fun theStreamMovesFromTheLoggedOutAccountToTheNextOne() {
        val first = backend.createUser("13800000041", "password123", "阿远")
        val second = backend.createUser("13800000042", "password123", "小满")
        compose.acceptConsentAndContinue()
        logIn("13800000041")
        // The count is polled for up to 15 seconds while the main looper is idled, because the
        // stream is opened some time after home appears.
        compose.waitOnMain { backend.openStreams(first.oid) == 1 }

        // What the settings page's 登出 calls; home, still in front, returns to Landing.
        runBlocking { compose.app.authRepository.logout() }
        compose.waitForText("继续")
        // The stream must be closed as well as Landing shown; the logout alone does not prove
        // that.
        compose.waitOnMain { backend.openStreams(first.oid) == 0 }
        compose.onNodeWithText("继续").performClick()
        compose.waitForText("你的手机号是？")
        logIn("13800000042")

        compose.waitOnMain { backend.openStreams(second.oid) == 1 }
        // This is checked again after the second login, so the first account's stream reopening
        // would fail the test.
        assertEquals(0, backend.openStreams(first.oid))
    }

    private fun logIn(phone: String) {
        compose.submitPhone(phone)
        compose.waitForText("欢迎回来")
        compose.onNode(hasSetTextAction()).performTextInput("password123")
        compose.onNodeWithText("登录").performClick()
        compose.waitForHome(left = "欢迎回来")
    }
}
