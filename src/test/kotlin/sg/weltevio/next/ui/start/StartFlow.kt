package sg.weltevio.next.ui.start

import android.os.Looper
import androidx.arch.core.executor.ArchTaskExecutor
import androidx.arch.core.executor.DefaultTaskExecutor
import androidx.arch.core.executor.TaskExecutor
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ComposeTimeoutException
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.printToString
import androidx.test.ext.junit.rules.ActivityScenarioRule
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf
import sg.weltevio.next.MainActivity
import sg.weltevio.next.NextApplication
import stub.backend.BackendStandIn

typealias MainRule = AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity>

/** Launches MainActivity. */
fun mainActivityRule(): MainRule = createAndroidComposeRule(MainActivity::class.java)

/**
 * Waits for [condition], letting the main looper run what replies have posted to it. A timeout
 * reports the screen's nodes.
 */
fun MainRule.waitOnMain(condition: () -> Boolean) = try {
    waitUntil(15_000) {
        shadowOf(Looper.getMainLooper()).idle()
        condition()
    }
} catch (timeout: ComposeTimeoutException) {
    throw AssertionError(onAllNodes(isRoot()).printToString(), timeout)
}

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
        ArchTaskExecutor.getInstance().setDelegate(ReplyThreadAsMain)
    }

    override fun after() {
        ArchTaskExecutor.getInstance().setDelegate(null)
        backend.stop()
    }
}

/**
 * The compose rule resumes the composition's coroutines on the thread that answered them (an HTTP
 * reply's, a store's), where a device resumes them on the main thread; lifecycle's main-thread check
 * (navigation after a reply) is answered as on a device. Work still runs on the usual threads.
 */
private object ReplyThreadAsMain : TaskExecutor() {
    private val default = DefaultTaskExecutor()
    override fun executeOnDiskIO(runnable: Runnable) = default.executeOnDiskIO(runnable)
    override fun postToMainThread(runnable: Runnable) = default.postToMainThread(runnable)
    override fun isMainThread() = true
}

val MainRule.app: NextApplication get() = activity.application as NextApplication

val buttonRole = SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Button)

fun MainRule.waitForText(text: String) = waitOnMain { onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

/** Waits until no node shows [text], such as a dialog that a click has closed. */
fun MainRule.waitForNoText(text: String) = waitOnMain { onAllNodes(hasText(text)).fetchSemanticsNodes().isEmpty() }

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
fun MainRule.waitForHome(left: String) = waitOnMain {
    app.authRepository.getCachedCurrentUser() != null && onAllNodesWithText(left).fetchSemanticsNodes().isEmpty()
}
