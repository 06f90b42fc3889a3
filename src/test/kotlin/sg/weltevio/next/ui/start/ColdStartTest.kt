package sg.weltevio.next.ui.start

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad
import sg.weltevio.next.AppStartupState
import sg.weltevio.next.data.local.PrivacyConsentStore

/** A fresh install: the splash lets go, the privacy prompt comes first, then Landing opens. */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyLoad.ON)
@Config(qualifiers = "w411dp-h891dp")
class ColdStartTest {
    private val standIn = StandInRule(onboardingChat = false)
    private val compose = mainActivityRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(standIn).around(compose)

    @Test
    fun consentOpensLandingsButtonToThePhoneCheck() {
        compose.waitForText("用户协议与隐私政策")
        compose.waitForText("继续")
        // Content readiness does not wait for the consent: it is already true while the prompt is
        // still up.
        assertTrue(AppStartupState.isContentReady.value)
        // Landing's only button waits for the consent.
        compose.onNodeWithText("继续").assertIsNotEnabled()
        assertFalse(PrivacyConsentStore.hasAccepted.value)

        compose.onNodeWithText("同意").performClick()

        assertTrue(PrivacyConsentStore.hasAccepted.value)
        compose.onNodeWithText("继续").assertIsEnabled().performClick()
        compose.waitForText("你的手机号是？")
    }
}
