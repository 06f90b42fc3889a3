package sg.weltevio.next.ui.screens.onboarding

import androidx.compose.animation.core.MutableTransitionState

/** One chat row with its own enter/exit visibility. */
internal class OnbRow(val id: Int) {
    // Creating it with `false` then flipping target to `true` triggers the enter animation as the row
    // first attaches.
    val visibility = MutableTransitionState(false).apply { targetState = true }

    /** Set while the row is being removed. */
    var leaving = false
}
