package sg.weltevio.next.ui.start

import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.rules.ActivityScenarioRule
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.rules.ExternalResource
import sg.weltevio.next.MainActivity
import sg.weltevio.next.NextApplication
import stub.backend.BackendStandIn

typealias MainRule = AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity>

/**
 * Launches MainActivity. Its composition's coroutines go back to the test thread after a reply, as
 * they go back to the main thread on a device (the rule's default runs them on the reply's thread).
 */
@OptIn(ExperimentalTestApi::class, ExperimentalCoroutinesApi::class)
fun mainActivityRule(): MainRule = createAndroidComposeRule(MainActivity::class.java)

/**
 * Starts the backend stand-in before the activity rule launches MainActivity, so that
 * NextApplication (lazily created) builds its APIs against it. [onboardingChat] is the stand-in's
 * onboarding config: off reaches the classic Landing flow.
 */
class StandInRule(private val onboardingChat: Boolean) : ExternalResource() {
    val backend = BackendStandIn()

    override fun before() {
        backend.store.onboardingChatEnabled = onboardingChat
        backend.start()
    }

    override fun after() = backend.stop()
}

val MainRule.app: NextApplication get() = activity.application as NextApplication

val buttonRole = SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Button)

@OptIn(ExperimentalTestApi::class)
fun MainRule.waitForText(text: String) = waitUntilAtLeastOneExists(hasText(text), 15_000)

/** Accepts the privacy prompt on a fresh start and leaves Landing for the phone check. */
fun MainRule.acceptConsentAndContinue() {
    waitForText("同意")
    onNodeWithText("同意").performClick()
    waitForText("继续")
    onNodeWithText("继续").performClick()
    waitForText("你的手机号是？")
}

/** Types the number on the phone check, ticks the terms and submits it. */
fun MainRule.submitPhone(phone: String) {
    onNode(hasSetTextAction()).performTextInput(phone)
    onNode(isToggleable()).performClick()
    onNode(buttonRole).performClick()
}

/** Home is reached once the session holds an account and the screen [left] is gone. */
fun MainRule.waitForHome(left: String) = waitUntil(15_000) {
    app.authRepository.getCachedCurrentUser() != null && onAllNodesWithText(left).fetchSemanticsNodes().isEmpty()
}
