/*
 * Jumps a scroll state straight to offset zero, without animating.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.foundation.ScrollState

internal suspend fun ScrollState.scrollComposerToTop() {
    scrollTo(0)
}
