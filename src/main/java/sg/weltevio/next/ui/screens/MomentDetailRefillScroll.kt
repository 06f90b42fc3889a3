/*
 * Suspends while the pager animates to the refill page index the caller supplies.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.foundation.pager.PagerState

internal suspend fun scrollToRefillPage(pagerState: PagerState, refillPage: Int) {
    pagerState.animateScrollToPage(refillPage)
}
