package sg.weltevio.next.ui.start

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad

/** With the backend's onboarding config on, a logged-out start is the onboarding chat. */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyLoad.ON)
@Config(qualifiers = "w411dp-h891dp")
class OnboardingChatStartTest {
    private val standIn = StandInRule(onboardingChat = true)
    private val compose = mainActivityRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(standIn).around(compose)

    @Test
    fun returningUserLogsInThroughTheChat() {
        val account = standIn.backend.createUser("13900000031", "password123", "阿远")
        // No "继续" step follows the consent in this flow, so acceptConsentAndContinue does not fit
        // and the prompt is handled by hand.
        compose.waitForText("同意")
        compose.onNodeWithText("同意").performClick()

        compose.waitForText("我回来啦")
        compose.onNodeWithText("我回来啦").performClick()
        compose.waitForText("输入手机号")
        // The chat's input is found by the text "输入手机号" it shows, and later by "输入密码".
        compose.onNodeWithText("输入手机号").performTextInput("13900000031")
        compose.onNodeWithText("发送").performClick()
        compose.waitForText("同意并继续")
        compose.onNodeWithText("同意并继续").performClick()
        compose.waitForText("输入密码")
        compose.onNodeWithText("输入密码").performTextInput("password123")
        compose.onNodeWithText("发送").performClick()

        compose.waitForHome(left = "输入密码")
        assertEquals(account.oid, compose.app.authRepository.getCachedCurrentUser()!!.oid)
    }
}
