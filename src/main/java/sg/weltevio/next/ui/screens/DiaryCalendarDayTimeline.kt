/*
 * Builds the calendar's day view and the week pager above it. DiaryCalendarDayTimeline fills one
 * lazy column in a fixed order: the week strip item, then either the empty-day item or one item
 * per diary, then a spacer. It takes the diaries and the photo total from the page only while
 * isPresentationWeek is true. WeekStrip pins its pager to the date it was first composed with. It
 * then hands each settled page, along with the newest selection and click callback, to
 * WeekStripPageCollector. DayRecordsHeader and EmptyCalendarDay are plain text pieces.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import sg.weltevio.next.domain.model.Diary
import sg.weltevio.next.domain.model.DiaryCalendarMonth
import sg.weltevio.next.ui.theme.wqyMicrohei

/**
 * One day of the calendar: the week strip, the day's counts and its diaries in order. The
 * diaries are shown only while the page belongs to the displayed month; otherwise the day shows
 * as empty until its page arrives.
 */
@Composable
internal fun DiaryCalendarDayTimeline(
    page: DiaryCalendarMonth,
    year: Int,
    month: Int,
    day: Int,
    isPresentationWeek: Boolean,
    activeDates: Set<String>,
    onWeekPageAppear: (Int, Int, Int) -> Unit,
    onDiaryClick: (Diary) -> Unit,
) {
    // When isPresentationWeek is false, both the list and the photo total fall back to empty, so a
    // page from another month never shows its diaries under this day.
    val diaries: List<Any?> = if (isPresentationWeek) page.diaries else emptyList()
    // The photo total is the sum of image counts over the shown diaries: diaries with 3, 0 and 2
    // images give 5. It is 0 whenever the page is not presented.
    val photoCount = page.diaries.takeIf { isPresentationWeek }.orEmpty().sumOf { it.images.size }
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        item {
            WeekStripItem(year, month, day, isPresentationWeek, activeDates, onWeekPageAppear, page, photoCount)(this)
        }
        if (diaries.isEmpty()) {
            item { DiaryCalendarEmptyDayItem() }
        } else {
            // Items are keyed by each diary's oid, so the lazy list keeps a diary's item state
            // when the list changes. Compose needs these keys to be unique within the day.
            items(
                count = diaries.size,
                key = DayTimelineItemKey({ (it as Diary).oid }, diaries),
                contentType = DayTimelineContentType(DayTimelineDefaultKey, diaries),
            ) { index -> DayTimelineItemContent(diaries, onDiaryClick)(this, index) }
        }
        item { DiaryCalendarLeadingSpacer() }
    }
}

/**
 * A pager of weeks around the week the strip was first shown with. Swiping to another week
 * selects the same weekday there; tapping a date selects it.
 */
@Composable
internal fun WeekStrip(
    displayedYear: Int,
    displayedMonth: Int,
    selectedDay: Int,
    selectedHasDiaries: Boolean,
    activeDates: Set<String>,
    onDateClick: (Int, Int, Int) -> Unit,
) {
    // The pager has twice this many pages and opens on the middle one, leaving 520 weeks of
    // swiping in each direction before either end.
    val centerPage = 520
    // This is remembered without keys, so it keeps the first selection for the life of the pager.
    // Page indexes count from this date, not from the current selection.
    val initialDate = remember {
        CalendarWeekDate(displayedYear, displayedMonth, selectedDay, "")
    }
    val pagerState = rememberPagerState(initialPage = centerPage) { centerPage * 2 }
    // rememberUpdatedState lets the long-running collector read the newest selection and callback
    // without restarting the effect, which would begin its collection again.
    val currentSelection = rememberUpdatedState(CalendarWeekDate(displayedYear, displayedMonth, selectedDay, ""))
    val currentOnDateClick = rememberUpdatedState(onDateClick)
    LaunchedEffect(pagerState) {
        snapshotFlow { pagerState.settledPage }.collect(
            WeekStripPageCollector(initialDate, centerPage, currentSelection, currentOnDateClick)
        )
    }
    HorizontalPager(state = pagerState, modifier = Modifier.fillMaxWidth().height(68.dp)) { index ->
        WeekStripPage(
            initialDate, centerPage, displayedYear, displayedMonth, selectedDay, selectedHasDiaries, activeDates, onDateClick
        )(this, index)
    }
}

@Composable
internal fun DayRecordsHeader(diaryCount: Int, photoCount: Int) {
    Text(
        "$diaryCount 条动态 · $photoCount 张图片",
        fontSize = 13.sp,
        color = calendarMutedColor(),
        fontFamily = wqyMicrohei
    )
}

@Composable
internal fun EmptyCalendarDay() {
    Text(
        "这一天没有动态",
        modifier = Modifier.fillMaxWidth().padding(vertical = 48.dp),
        textAlign = TextAlign.Center,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        fontFamily = wqyMicrohei
    )
}
