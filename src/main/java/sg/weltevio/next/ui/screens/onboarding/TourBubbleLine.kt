/*
 * Renders a single tour bubble line through TourLine, callable only from inside an
 * AnimatedVisibilityScope.
 */
package sg.weltevio.next.ui.screens.onboarding

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable

@Composable
internal fun AnimatedVisibilityScope.TourBubbleLine(line: String, colors: OnbColors) {
    TourLine(line, colors)
}
