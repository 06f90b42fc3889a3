/*
 * Draws one month page of a pager. The page index becomes a year and month through its offset from
 * centerPage. That month's days are looked up by key. The page fades and is disabled unless it is
 * the settled page.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.foundation.pager.PagerScope
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.Composable
import kotlin.math.abs
import sg.weltevio.next.domain.model.DiaryCalendarDay

internal class PagerPageContent(
    private val baseYear: Int,
    private val baseMonth: Int,
    private val centerPage: Int,
    private val pagerState: PagerState,
    private val monthDays: Map<String, List<DiaryCalendarDay>>,
    private val enabled: Boolean,
    private val onDayClick: (Int, Int, Int) -> Unit
) {
    @Composable
    operator fun invoke(pagerScope: PagerScope, page: Int) {
        pagerScope.run {
            val (year, month) = monthValue(baseYear, baseMonth, page - centerPage)
            // Distance of this page from the current scroll position, used to fade pages out.
            val pageOffset = abs(
                pagerState.currentPage - page + pagerState.currentPageOffsetFraction
            ).coerceIn(0f, 1f)
            // A month missing from monthDays shows an empty day list. Day clicks work only on the
            // settled page. Alpha falls linearly with distance: offset 0 gives 1.0, 0.5 gives
            // 0.65, and the clamped maximum of 1 gives 0.3, so neighbouring pages never vanish.
            MonthPagerPage(
                year = year,
                month = month,
                days = monthDays[calendarMonthKey(year, month)].orEmpty(),
                enabled = enabled && page == pagerState.settledPage,
                cardAlpha = 1f - pageOffset * 0.7f,
                onDayClick = onDayClick
            )
        }
    }
}
