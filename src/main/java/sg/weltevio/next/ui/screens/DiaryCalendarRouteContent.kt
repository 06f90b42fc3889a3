/*
 * Chooses what the diary calendar screen shows and draws it inside the scaffold padding. Non-Pro
 * users get the locked view. Otherwise a loaded month page shows either the month overview, when
 * no day is selected, or that day's timeline. An error shows only when nothing has loaded. A
 * loading indicator is layered on top of whichever branch is drawn.
 */
package sg.weltevio.next.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import sg.weltevio.next.data.model.MembershipEntrySource
import sg.weltevio.next.domain.model.DiaryCalendarMonth

@Composable
internal fun DiaryCalendarContent(
    paddingValues: PaddingValues,
    isPro: Boolean,
    context: Context,
    year: Int,
    month: Int,
    selectedDay: Int?,
    page: DiaryCalendarMonth?,
    overviewPages: SnapshotStateMap<String, DiaryCalendarMonth>,
    dayPages: SnapshotStateMap<String, DiaryCalendarMonth>,
    activeCalendarDates: Set<String>,
    activeDateCounts: SnapshotStateMap<String, Int>,
    isLoading: Boolean,
    error: String?,
    onRetry: () -> Unit,
    onOverviewPageLoad: (Int, Int) -> Unit,
    onDayPageLoad: (Int, Int, Int) -> Unit,
    onDayDetailLoad: (Int, Int, Int) -> Unit,
) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .padding(paddingValues),
        contentAlignment = Alignment.TopStart
    ) {
        // Branch order matters: the Pro check comes first, so a loaded page is never shown to
        // non-Pro users, and the overview branch must precede the timeline branch.
        when {
            !isPro -> LockedCalendar(
                year = year,
                month = month,
                onUnlock = { ProActivity.open(context, MembershipEntrySource.DIARY_CALENDAR) }
            )

            page != null && selectedDay == null -> DiaryCalendarOverview(
                page = page,
                year = year,
                month = month,
                overviewPages = overviewPages,
                onPageAppear = onOverviewPageLoad,
                onDayAppear = onDayPageLoad
            )

            // Reached only when page is non-null and selectedDay is non-null, so the non-null
            // assertion below cannot throw.
            page != null -> DiaryCalendarDayTimeline(
                page = page,
                year = year,
                month = month,
                day = selectedDay!!,
                isPresentationWeek = page.year == year && page.month == month && page.diaries.isNotEmpty(),
                activeDates = activeCalendarDates,
                onWeekPageAppear = onDayDetailLoad,
                onDiaryClick = { DiaryDetailActivity.open(context, it.oid) }
            )

            // Reached only with no page; while loading, the error is hidden and the spinner below
            // shows instead.
            !isLoading && error != null -> CalendarError(error, onRetry)
        }
        // This runs after the when, so an indicator can appear over any branch, including the
        // locked view. With isLoading and no page, a centred 28dp spinner shows; with a page
        // already drawn, a 2dp bar at the top shows instead.
        if (isLoading && page == null) {
            CircularProgressIndicator(
                modifier = Modifier
                    .align(Alignment.Center)
                    .size(28.dp),
                color = calendarAccentColor()
            )
        } else if (isLoading) {
            LinearProgressIndicator(
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .fillMaxWidth()
                    .height(2.dp),
                color = calendarAccentColor(),
                trackColor = Color.Transparent
            )
        }
    }

}
