package sg.weltevio.next.ui.start

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad

/** A registered number: the phone check leads to the password, a wrong one is refused, then home. */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyLoad.ON)
@Config(qualifiers = "w411dp-h891dp")
class PasswordLoginTest {
    private val standIn = StandInRule(onboardingChat = false)
    private val compose = mainActivityRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(standIn).around(compose)

    @Test
    fun passwordLoginOpensHome() {
        val account = standIn.backend.createUser("13800000031", "password123", "阿远")
        compose.acceptConsentAndContinue()
        compose.submitPhone("13800000031")

        compose.waitForText("欢迎回来")
        compose.onNode(hasSetTextAction()).performTextInput("wrong-password")
        compose.onNodeWithText("登录").performClick()
        compose.waitForText("手机号或密码错误")
        // Replacing the text, rather than typing more, keeps the wrong password out of the second
        // attempt.
        compose.onNode(hasSetTextAction()).performTextReplacement("password123")
        compose.onNodeWithText("登录").performClick()

        // Home counts as reached once a user is cached and the "欢迎回来" page has gone.
        compose.waitForHome(left = "欢迎回来")
        assertEquals(account.oid, compose.app.authRepository.getCachedCurrentUser()!!.oid)
    }
}
