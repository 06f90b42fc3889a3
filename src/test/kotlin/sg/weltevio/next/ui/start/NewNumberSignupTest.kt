package sg.weltevio.next.ui.start

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import kotlinx.coroutines.flow.first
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

/** A new number: phone check, the texted code (a wrong one first), the sign-up form, then home. */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyLoad.ON)
@Config(qualifiers = "w411dp-h891dp")
class NewNumberSignupTest {
    private val standIn = StandInRule(onboardingChat = false)
    private val compose = mainActivityRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(standIn).around(compose)

    @Test
    fun codeThenSignupOpensHomeWithTheNewAccount() {
        compose.acceptConsentAndContinue()
        compose.submitPhone("13800000021")

        compose.waitForText("输入验证码")
        val code = standIn.backend.lastCode("13800000021")!!
        // The wrong code can never match the real one: it is "111111" when the issued code happens
        // to be "000000", and "000000" otherwise.
        compose.onNode(hasSetTextAction()).performTextInput(if (code == "000000") "111111" else "000000")
        compose.onNodeWithText("验证").performClick()
        compose.waitForText("验证码错误或已过期")
        // Replacement overwrites the wrong code instead of appending the right one to it.
        compose.onNode(hasSetTextAction()).performTextReplacement(code)
        compose.onNodeWithText("验证").performClick()

        // The pending session after the code leads to the sign-up form.
        compose.waitForText("请问该怎么称呼你？")
        val fields = compose.onAllNodes(hasSetTextAction())
        fields[0].performTextInput("小满")
        compose.onNodeWithText("♀ 女生").performClick()
        fields[1].performTextInput("password123")
        compose.onNodeWithText("完成注册").performClick()

        compose.waitForHome(left = "请问该怎么称呼你？")
        val user = runBlocking { compose.app.userStore.user.first() }!!
        // The "♀ 女生" choice must arrive as gender "F", paired with the typed name.
        assertEquals("小满" to "F", user.name to user.gender)
        assertEquals("active", runBlocking { compose.app.authRepository.userStatus.first() })
    }
}
