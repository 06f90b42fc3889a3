/*
 * Suspends while the pager animates to the given page, so it must run inside a coroutine.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.foundation.pager.PagerState

internal suspend fun scrollToPage(pagerState: PagerState, page: Int) {
    pagerState.animateScrollToPage(page)
}
