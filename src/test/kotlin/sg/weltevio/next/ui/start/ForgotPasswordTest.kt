package sg.weltevio.next.ui.start

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad

/** Forgot password from the login: a code to the phone, a new password, then login with it. */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyLoad.ON)
@Config(qualifiers = "w411dp-h891dp")
class ForgotPasswordTest {
    private val standIn = StandInRule(onboardingChat = false)
    private val compose = mainActivityRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(standIn).around(compose)

    @Test
    fun resetPasswordThenLogInWithIt() {
        standIn.backend.createUser("13800000041", "old-password", "小北")
        compose.acceptConsentAndContinue()
        compose.submitPhone("13800000041")
        compose.waitForText("忘记密码？")
        compose.onNodeWithText("忘记密码？").performClick()

        compose.waitForText("找回密码")
        // The fields are used by position: number, code, new password and repeated password. The
        // indices below depend on that order.
        val fields = compose.onAllNodes(hasSetTextAction())
        // An emptied number is asked for before any code goes out.
        fields[0].performTextClearance()
        compose.onNodeWithText("获取验证码").performClick()
        compose.waitForText("请输入手机号")
        compose.onNodeWithText("好的").performClick()
        compose.waitForNoText("请输入手机号")
        fields[0].performTextInput("13800000041")
        compose.onNodeWithText("获取验证码").performClick()
        // The dialog after a sent code is closed with the same "好的" button. Waiting for it to
        // vanish keeps the next input from going to a covered screen.
        compose.waitForText("好的")
        compose.onNodeWithText("好的").performClick()
        compose.waitForNoText("好的")
        fields[1].performTextInput(standIn.backend.lastCode("13800000041")!!)
        fields[2].performTextInput("new-password")
        fields[3].performTextInput("new-password")
        compose.onNodeWithText("重设密码").performClick()

        compose.waitForText("修改成功，请重新登录")
        compose.onNodeWithText("去登录").performClick()
        compose.waitForText("欢迎回来")
        // On the password page there is a single text field, which onNode requires.
        compose.onNode(hasSetTextAction()).performTextInput("new-password")
        compose.onNodeWithText("登录").performClick()
        compose.waitForHome(left = "欢迎回来")
    }
}
