package sg.weltevio.next.ui.screens

import android.os.Looper
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.ComposeTestRule
import org.robolectric.Shadows.shadowOf

/**
 * Waits for a node, running the main looper on each check: a state written from a reply's thread
 * reaches the screen through work posted to the main thread (the snapshot apply notification).
 */
internal fun ComposeTestRule.waitUntilShown(matcher: SemanticsMatcher, timeoutMillis: Long) = waitUntil(timeoutMillis) {
    shadowOf(Looper.getMainLooper()).idle()
    onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty()
}

/** Waits for [condition], running the main looper on each check as [waitUntilShown] does. */
internal fun ComposeTestRule.waitOnMainLooper(timeoutMillis: Long = 10_000, condition: () -> Boolean) = waitUntil(timeoutMillis) {
    shadowOf(Looper.getMainLooper()).idle()
    condition()
}
