package sg.weltevio.next.ui.screens

import android.app.Activity
import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.ComposeTimeoutException
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.robolectric.Shadows.shadowOf
import sg.weltevio.next.MainActivity

/**
 * The app's way to the pages of 我的: MainActivity for a signed-in user, past the first-run privacy
 * prompt and usage help, the 我的 tab, then a tap on [button] of its top bar. The page that the tap
 * started (Robolectric records it) is then launched as the system would.
 */
internal fun ComposeTestRule.openFromProfile(button: SemanticsMatcher): ActivityScenario<Activity> =
    ActivityScenario.launch(MainActivity::class.java).use {
        waitOrReport(hasText("同意"))
        onNodeWithText("同意").performClick()
        waitOrReport(hasText("知道了"))
        onNodeWithText("知道了").performClick()
        onNodeWithText("我的").performClick()
        waitOrReport(button)
        onNode(button).performClick()
        startedIntent()
    }.let { ActivityScenario.launch(it) }

/** Waits for a node; a timeout reports the screen's nodes. */
internal fun ComposeTestRule.waitOrReport(matcher: SemanticsMatcher) = try {
    waitUntilShown(matcher, 15_000)
} catch (timeout: ComposeTimeoutException) {
    throw AssertionError(onAllNodes(isRoot(), useUnmergedTree = true).printToString(Int.MAX_VALUE), timeout)
}

/** The intent a page started last, as the system would deliver it. */
internal fun startedIntent(): Intent =
    checkNotNull(shadowOf(ApplicationProvider.getApplicationContext<Application>()).nextStartedActivity) { "nothing was started" }

/** Launches what a page started last, as the system would. */
internal fun launchStarted(): ActivityScenario<Activity> = ActivityScenario.launch(startedIntent())
