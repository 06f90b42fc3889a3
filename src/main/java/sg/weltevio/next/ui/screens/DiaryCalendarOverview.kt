/*
 * Draws the calendar's month overview as one lazy column: a year summary, a swipeable month grid
 * and a year footprint. DiaryCalendarOverview only passes the callbacks and the page down to its
 * items. CalendarSection reports a month only after its pager settles on a different one, then
 * rebuilds the pager around whatever month becomes displayed. Because of this, the pager holds no
 * month state of its own across a change. MonthPagerPage lays out one month as Monday-first weeks.
 * Only days whose entry has a positive count get a bold number, a cover or dot, and a click.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import java.time.LocalDate
import kotlinx.coroutines.launch
import sg.weltevio.next.data.api.NetworkModule
import sg.weltevio.next.domain.model.DiaryCalendarDay
import sg.weltevio.next.domain.model.DiaryCalendarMonth
import sg.weltevio.next.ui.icons.AppIcon
import sg.weltevio.next.ui.icons.AppIcons
import sg.weltevio.next.ui.theme.wqyMicrohei

/**
 * Month overview: the year's numbers, the month grid (swiped or stepped month by month) and the
 * year's footprint. Changing the month goes through onPageAppear; a day goes through onDayAppear.
 */
@Composable
internal fun DiaryCalendarOverview(
    page: DiaryCalendarMonth,
    year: Int,
    month: Int,
    overviewPages: SnapshotStateMap<String, DiaryCalendarMonth>,
    onPageAppear: (Int, Int) -> Unit,
    onDayAppear: (Int, Int, Int) -> Unit,
) {
    // A background luminance under one half counts as a dark theme. The sections then raise their
    // accent tint so it stays visible: 0.16 instead of 0.08 in the summary, and 0.06 added to each
    // footprint shade.
    val isDark = MaterialTheme.colorScheme.background.luminance() < 0.5f
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(20.dp)
    ) {
        item { YearSummaryItem(page, isDark)(this) }
        item { CalendarSectionItem(year, month, overviewPages, onPageAppear, onDayAppear)(this) }
        item { YearFootprintItem(page, month, isDark, onPageAppear, year)(this) }
        item { DiaryCalendarTrailingSpacer() }
    }
}

/** The year's diary count, active days and longest streak. */
@Composable
internal fun YearSummarySection(page: DiaryCalendarMonth, isDark: Boolean) {
    // Each value is shown with plain toString, so large counts appear in full and are not
    // shortened.
    val metrics = listOf(
        HeroMetricItem(AppIcons.Calendar, page.yearDiaryCount.toString(), "${page.year}年动态", null),
        HeroMetricItem(AppIcons.Check, page.yearActiveDays.toString(), "记录天数", null),
        HeroMetricItem(AppIcons.ChevronRight, page.longestStreak.toString(), "最长连续", null),
    )
    // Every card gets weight 1, so the three cards split the row width equally, however long their
    // numbers are.
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        metrics.forEach { metric ->
            Column(
                modifier = Modifier
                    .weight(1f)
                    .clip(RoundedCornerShape(14.dp))
                    .background(calendarAccentColor().copy(alpha = if (isDark) 0.16f else 0.08f))
                    .padding(12.dp)
            ) {
                // The icon is decorative, so it has no content description; the text below carries
                // the meaning.
                AppIcon(metric.icon, contentDescription = null, modifier = Modifier.size(16.dp), tint = calendarAccentColor())
                Text(metric.value, fontSize = 22.sp, fontWeight = FontWeight.Bold, fontFamily = wqyMicrohei)
                Text(metric.label, fontSize = 12.sp, color = calendarMutedColor(), fontFamily = wqyMicrohei)
            }
        }
    }
}

/** Twelve months of the year, each shaded by its active days; a tap shows that month. */
@Composable
internal fun YearFootprintSection(
    page: DiaryCalendarMonth,
    displayedMonth: Int,
    isDark: Boolean,
    onMonthClick: (Int) -> Unit,
) {
    val accent = calendarAccentColor()
    Column {
        Text("${page.year}年足迹", fontSize = 16.sp, fontWeight = FontWeight.Bold, fontFamily = wqyMicrohei)
        Spacer(Modifier.height(10.dp))
        (1..12).chunked(6).forEach { row ->
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), modifier = Modifier.padding(bottom = 6.dp)) {
                // The twelve months are split into two rows of six. A month missing from
                // yearMonthActiveDays counts as 0 days. The shade grows linearly up to a cap: 0
                // days gives 0.06, 10 days gives 0.06 + 0.6 × 0.5 = 0.36, and 25 days is capped at
                // 20 for 0.66. Dark themes add 0.06 on top. Every cell is clickable, including
                // empty months.
                row.forEach { m ->
                    val activeDays = page.yearMonthActiveDays.getOrElse(m - 1) { 0 }
                    // Up to 20 active days deepen the shade; an empty month keeps a faint base.
                    val shade = 0.06f + 0.6f * (activeDays.coerceAtMost(20) / 20f)
                    Column(
                        modifier = Modifier
                            .weight(1f)
                            .clip(RoundedCornerShape(10.dp))
                            .background(accent.copy(alpha = if (isDark) shade + 0.06f else shade))
                            .clickable { onMonthClick(m) }
                            .padding(vertical = 8.dp),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        // Bold marks the displayed month, so the footprint shows which month the
                        // grid above is on.
                        Text(
                            "${m}月",
                            fontSize = 12.sp,
                            fontWeight = if (m == displayedMonth) FontWeight.Bold else FontWeight.Normal,
                            fontFamily = wqyMicrohei
                        )
                        Text("$activeDays", fontSize = 10.sp, color = calendarMutedColor())
                    }
                }
            }
        }
    }
}

/**
 * Month header with previous and next buttons over a pager of months. The pager starts on the
 * displayed month; settling on another page shows that month through onMonthChange.
 */
@Composable
internal fun CalendarSection(
    displayedYear: Int,
    displayedMonth: Int,
    monthDays: Map<String, List<DiaryCalendarDay>>,
    onMonthChange: (Int, Int) -> Unit,
    onDayClick: (Int, Int, Int) -> Unit,
) {
    // Twice this many pages with a start in the middle allow 1200 months of swiping in each
    // direction from the displayed month.
    val centerPage = 1200
    // A month chosen here or elsewhere restarts the pager around it, so the centre page is always
    // the displayed month.
    key(displayedYear, displayedMonth) {
        // The pager state is created inside key, so a new displayed month discards the old state
        // and starts again at the centre page. Page offsets are therefore always counted from the
        // displayed month.
        val pagerState = rememberPagerState(initialPage = centerPage) { centerPage * 2 }
        val scope = rememberCoroutineScope()
        // Keyed on the pager state, this collector lives exactly as long as one pager, and a month
        // change replaces both together.
        LaunchedEffect(pagerState) {
            // The lambda drops a year and month equal to the displayed ones. Only a settled page
            // that differs from the displayed month calls onMonthChange, so resting on the
            // starting month requests nothing.
            snapshotFlow { pagerState.settledPage }.collect(
                MonthChangeCollector<Int>(displayedYear, displayedMonth, centerPage) { y, m ->
                    if (y != displayedYear || m != displayedMonth) onMonthChange(y, m)
                }
            )
        }
        Column {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "${displayedYear}年${displayedMonth}月",
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = wqyMicrohei,
                    modifier = Modifier.weight(1f)
                )
                // The arrows only scroll the pager by one page. The month changes afterwards, when
                // the new settled page reaches the collector, so arrows and swipes take the same
                // route.
                IconButton(onClick = { scope.launch { pagerState.animateScrollToPage(pagerState.currentPage - 1) } }) {
                    DiaryCalendarPrevIcon()
                }
                IconButton(onClick = { scope.launch { pagerState.animateScrollToPage(pagerState.currentPage + 1) } }) {
                    DiaryCalendarNextIcon()
                }
            }
            Row(modifier = Modifier.fillMaxWidth()) {
                // The headings run Monday to Sunday, matching the Monday-first rows that
                // MonthPagerPage builds.
                listOf("一", "二", "三", "四", "五", "六", "日").forEach {
                    Text(it, modifier = Modifier.weight(1f), textAlign = TextAlign.Center, fontSize = 11.sp, color = calendarMutedColor())
                }
            }
            HorizontalPager(state = pagerState, modifier = Modifier.fillMaxWidth()) { index ->
                PagerPageContent(displayedYear, displayedMonth, centerPage, pagerState, monthDays, true, onDayClick)(this, index)
            }
        }
    }
}

/**
 * One month as a grid of weeks starting on Monday. Days with diaries show their cover or a dot
 * and open that day; the other days are not clickable.
 */
@Composable
internal fun MonthPagerPage(
    year: Int,
    month: Int,
    days: List<DiaryCalendarDay>,
    enabled: Boolean,
    cardAlpha: Float,
    onDayClick: (Int, Int, Int) -> Unit,
) {
    val first = LocalDate.of(year, month, 1)
    // dayOfWeek.value runs from 1 for Monday to 7 for Sunday. A month starting on a Wednesday gets
    // two blank cells before day 1, and one starting on a Sunday gets six.
    val leading = first.dayOfWeek.value - 1
    // The cells are the blanks followed by 1 up to the month's length. For example, 2 + 31 = 33
    // cells chunk into four full weeks and a last week of five, and getOrNull pads that last row
    // with blank cells.
    val cells = List(leading) { null } + (1..first.lengthOfMonth()).toList()
    // If one day appears more than once in days, associateBy keeps the last entry.
    val byDay = days.associateBy { it.day }
    Column(modifier = Modifier.fillMaxWidth().alpha(cardAlpha)) {
        cells.chunked(7).forEach { week ->
            Row(modifier = Modifier.fillMaxWidth()) {
                (0 until 7).forEach { index ->
                    val day = week.getOrNull(index)
                    val entry = day?.let { byDay[it] }
                    // A day listed with a count of 0 is treated like a day with no entry: no bold
                    // number, no dot and no click.
                    val active = entry != null && entry.count > 0
                    // A click needs enabled, active and a real day all at once, so the day!! in
                    // the handler runs only when day is set.
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .aspectRatio(1f)
                            .padding(2.dp)
                            .clip(RoundedCornerShape(8.dp))
                            .clickable(enabled = enabled && active && day != null) { onDayClick(year, month, day!!) },
                        contentAlignment = Alignment.Center
                    ) {
                        // NetworkModule.resolveMediaUrl turns the cover path into the image model.
                        // With a cover, the day number turns white to stand out over the image.
                        val cover = entry?.cover?.path?.let { NetworkModule.resolveMediaUrl(it) }
                        if (cover != null) {
                            AsyncImage(
                                model = cover,
                                contentDescription = null,
                                modifier = Modifier.fillMaxSize(),
                                contentScale = androidx.compose.ui.layout.ContentScale.Crop
                            )
                        }
                        if (day != null) {
                            Text(
                                "$day",
                                fontSize = 13.sp,
                                color = if (cover != null) Color.White else MaterialTheme.colorScheme.onSurface,
                                fontWeight = if (active) FontWeight.Bold else FontWeight.Normal
                            )
                        }
                        // The dot stands in for a missing cover on active days, so an active day
                        // shows either its cover or the dot, never both.
                        if (active && cover == null) {
                            Box(
                                Modifier
                                    .align(Alignment.BottomCenter)
                                    .padding(bottom = 4.dp)
                                    .size(5.dp)
                                    .clip(RoundedCornerShape(50))
                                    .background(calendarAccentColor())
                            )
                        }
                    }
                }
            }
        }
    }
}
