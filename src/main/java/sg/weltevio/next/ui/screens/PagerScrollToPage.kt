/*
 * Animates the pager to a given page, suspending until the scroll ends.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.foundation.pager.PagerState

internal suspend fun PagerState.scrollToHelpPage(page: Int) {
    animateScrollToPage(page)
}
