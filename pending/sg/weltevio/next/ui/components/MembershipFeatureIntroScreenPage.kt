/*
 * Lays the resolved slides out as a horizontal pager, with one FeatureIntroPage per slide in list
 * order.
 */
package sg.weltevio.next.ui.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

@Composable
internal fun MembershipFeatureIntroScreen(resolvedSlides: List<FeatureIntroSlide>) {
    // The page count is a lambda over resolvedSlides.size, so the pager reads the list's current
    // size; an empty list gives zero pages.
    val pagerState = rememberPagerState(pageCount = { resolvedSlides.size })
    Box(modifier = Modifier.fillMaxSize()) {
        Column(modifier = Modifier.fillMaxSize()) {
            // One intro page per slide
            HorizontalPager(state = pagerState) { page ->
                FeatureIntroPage(resolvedSlides[page])
            }
        }
    }
}
