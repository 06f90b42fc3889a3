/*
 * Hosts the diary calendar screen and its shared state. DiaryCalendarRoute keeps the selected
 * year, month and optional day in snapshot state, and one LaunchedEffect watches them. That effect
 * serves the matching page from the month or day cache, or loads it from DiaryRepository and fills
 * the caches and the per-date counts. The navigation helpers showMonth, openDate and closeDay only
 * change that state and the page on screen; the effect sees the change and does any loading. The
 * date helpers build the cache keys and the Monday-first week and month arithmetic used for
 * paging. The rest are the top bars, the lock view and the error view.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import sg.weltevio.next.data.repository.DiaryRepository
import sg.weltevio.next.domain.model.DiaryCalendarMonth
import sg.weltevio.next.ui.components.ProNameBadge
import sg.weltevio.next.ui.icons.AppIcon
import sg.weltevio.next.ui.icons.AppIcons
import sg.weltevio.next.ui.theme.wqyMicrohei

/**
 * Diary calendar (Pro). The month overview and the day timeline share one loaded page: a month
 * page has no selected day, a day page is the same month with that day's diaries. Loaded pages
 * are kept per month and per day, so going back to a month or day shows it without a request.
 * Non-Pro users see the lock and nothing is loaded.
 */
@Composable
fun DiaryCalendarRoute(
    diaryRepository: DiaryRepository,
    isProUser: Boolean,
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    // This is remembered once, and only the starting year and month are taken from it.
    val today = remember { LocalDate.now() }
    val year = remember { mutableIntStateOf(today.year) }
    val month = remember { mutableIntStateOf(today.monthValue) }
    val detailDay = remember { mutableStateOf<Int?>(null) }
    val page = remember { mutableStateOf<DiaryCalendarMonth?>(null) }
    val overviewPages = remember { mutableStateMapOf<String, DiaryCalendarMonth>() }
    val dayPages = remember { mutableStateMapOf<String, DiaryCalendarMonth>() }
    // Holds the diary count for each date key. Loaded pages and openDate add or overwrite entries
    // here.
    val activeDateCounts = remember { mutableStateMapOf<String, Int>() }
    var isLoading by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // onRetry bumps this value. Because it is an effect key, the load runs again for the same
    // month or day.
    var reloadKey by remember { mutableIntStateOf(0) }

    // Any key change cancels the running load and starts a new one. A result for a month or day
    // the user has already left is therefore not applied.
    LaunchedEffect(isProUser, year.intValue, month.intValue, detailDay.value, reloadKey) {
        if (!isProUser) return@LaunchedEffect
        // The targets are read once at the start, so the cache key written on success always
        // matches the request that was made.
        val targetYear = year.intValue
        val targetMonth = month.intValue
        val targetDay = detailDay.value
        // A null day means the month overview, looked up by month key. A set day uses the day
        // cache with its full date key.
        val cached = if (targetDay == null) {
            overviewPages[calendarMonthKey(targetYear, targetMonth)]
        } else {
            dayPages[calendarDateKey(targetYear, targetMonth, targetDay)]
        }
        // A cache hit ends the effect at once, with loading and error cleared and no request made.
        if (cached != null) {
            page.value = cached
            isLoading = false
            error = null
            return@LaunchedEffect
        }
        // On a cache miss, the page already on screen stays while isLoading is true, and only a
        // success replaces it.
        isLoading = true
        error = null
        diaryRepository.diaryCalendar(targetYear, targetMonth, targetDay)
            .onSuccess { loaded ->
                if (targetDay == null) {
                    overviewPages[calendarMonthKey(targetYear, targetMonth)] = loaded
                } else {
                    dayPages[calendarDateKey(targetYear, targetMonth, targetDay)] = loaded
                }
                // Every day of the loaded page writes its count, so month pages and day pages both
                // refresh that month's counts. A day left out of a later response keeps its old
                // count.
                loaded.days.forEach { activeDateCounts[calendarDateKey(targetYear, targetMonth, it.day)] = it.count }
                page.value = loaded
            }
            .onFailure { error = it.message ?: "日历加载失败" }
        isLoading = false
    }

    // These are built once around the same state holders. The callbacks stay the same objects yet
    // still act on the current values.
    val showMonthReference = remember { ShowMonthReference(overviewPages, year, month, detailDay, page) }
    val openFromOverview = remember {
        OpenDateReferenceA(overviewPages, dayPages, activeDateCounts, page, year, month, detailDay)
    }
    val openFromWeek = remember {
        OpenDateReferenceB(overviewPages, dayPages, activeDateCounts, page, year, month, detailDay)
    }
    // This is rebuilt only when onBack or context changes; the state holders it reads are the same
    // objects each time.
    val topBar = remember(onBack, context) {
        DiaryCalendarRouteBody(onBack, context, detailDay, year, month, page, overviewPages)
    }

    // The content receives only dates with a count above zero as active dates, together with the
    // full count map. Retrying bumps reloadKey.
    Scaffold(
        containerColor = MaterialTheme.colorScheme.background,
        topBar = { topBar() },
    ) { paddingValues ->
        DiaryCalendarContent(
            paddingValues = paddingValues,
            isPro = isProUser,
            context = context,
            year = year.intValue,
            month = month.intValue,
            selectedDay = detailDay.value,
            page = page.value,
            overviewPages = overviewPages,
            dayPages = dayPages,
            activeCalendarDates = activeDateCounts.filterValues { it > 0 }.keys,
            activeDateCounts = activeDateCounts,
            isLoading = isLoading,
            error = error,
            onRetry = { reloadKey++ },
            onOverviewPageLoad = showMonthReference,
            onDayPageLoad = openFromOverview,
            onDayDetailLoad = openFromWeek,
        )
    }
}

/**
 * Shows the month overview of the given month. The page already on screen stays until the new
 * month is loaded, unless that month was loaded before.
 */
internal fun showMonth(
    overviewPages: SnapshotStateMap<String, DiaryCalendarMonth>,
    year: MutableIntState,
    month: MutableIntState,
    detailDay: MutableState<Int?>,
    page: MutableState<DiaryCalendarMonth?>,
    selectedYear: Int,
    selectedMonth: Int,
) {
    year.intValue = selectedYear
    month.intValue = selectedMonth
    // Clearing the day switches the effect to the month cache. Together with the new year and
    // month, this starts a load whenever that month is not cached.
    detailDay.value = null
    // Falling back to the current page avoids a blank screen. Leaving a day for an uncached month
    // shows the old page until the overview arrives.
    page.value = overviewPages[calendarMonthKey(selectedYear, selectedMonth)] ?: page.value
}

/**
 * Opens the day timeline of the given date. The days of that month's overview, when loaded, mark
 * which dates of the week strip have diaries.
 */
internal fun openDate(
    overviewPages: SnapshotStateMap<String, DiaryCalendarMonth>,
    dayPages: SnapshotStateMap<String, DiaryCalendarMonth>,
    activeDateCounts: SnapshotStateMap<String, Int>,
    _page: MutableState<DiaryCalendarMonth?>,
    _year: MutableIntState,
    _month: MutableIntState,
    detailDay: MutableState<Int?>,
    targetYear: Int,
    targetMonth: Int,
    targetDay: Int,
) {
    // Counts are copied before the state changes, so the day view's first frame already has that
    // month's marks when its overview was loaded before. Nothing is copied when it was not.
    overviewPages[calendarMonthKey(targetYear, targetMonth)]?.days?.forEach {
        activeDateCounts[calendarDateKey(targetYear, targetMonth, it.day)] = it.count
    }
    _year.intValue = targetYear
    _month.intValue = targetMonth
    detailDay.value = targetDay
    // This is the same fallback as in showMonth: an uncached day keeps the previous page on screen
    // until the effect loads it.
    _page.value = dayPages[calendarDateKey(targetYear, targetMonth, targetDay)] ?: _page.value
}

/** Leaves the day timeline for the overview of the month on screen. */
internal fun closeDay(
    overviewPages: SnapshotStateMap<String, DiaryCalendarMonth>,
    detailDay: MutableState<Int?>,
    year: MutableIntState,
    month: MutableIntState,
    page: MutableState<DiaryCalendarMonth?>,
) {
    detailDay.value = null
    // Year and month are kept, so the overview returns to the month of the closed day. An uncached
    // month keeps the day page on screen until its overview loads.
    page.value = overviewPages[calendarMonthKey(year.intValue, month.intValue)] ?: page.value
}

/** Key of a month in the page caches, e.g. "2024-03". */
internal fun calendarMonthKey(year: Int, month: Int): String = "%04d-%02d".format(year, month)

/** Key of a date in the page caches and the active dates, e.g. "2024-03-05". */
internal fun calendarDateKey(year: Int, month: Int, day: Int): String = "%04d-%02d-%02d".format(year, month, day)

/** The month that lies offset months from the base month, as (year, month). */
internal fun monthValue(baseYear: Int, baseMonth: Int, offset: Int): Pair<Int, Int> {
    // plusMonths rolls over years in both directions: November plus 3 gives February of the next
    // year, and January minus 1 gives December of the year before.
    val date = LocalDate.of(baseYear, baseMonth, 1).plusMonths(offset.toLong())
    return date.year to date.monthValue
}

/**
 * The labels run Monday first, so a label's position equals the Monday-based index of its weekday.
 */
private val weekdayLabels = listOf("一", "二", "三", "四", "五", "六", "日")

/** Monday to Sunday of the week that lies offset weeks from the week of the given date. */
internal fun weekAtOffset(year: Int, month: Int, day: Int, offset: Int): List<CalendarWeekDate> {
    // with(MONDAY) stays within the ISO week, so a Thursday steps back three days and a Monday
    // stays where it is. plusWeeks then moves by whole weeks, and the seven dates may span two
    // months or two years.
    val monday = LocalDate.of(year, month, day).with(DayOfWeek.MONDAY).plusWeeks(offset.toLong())
    return (0..6).map { index ->
        val date = monday.plusDays(index.toLong())
        CalendarWeekDate(date.year, date.monthValue, date.dayOfMonth, weekdayLabels[index])
    }
}

/** Whole weeks from the week of the first date to the week of the second. */
internal fun weekDistance(fromYear: Int, fromMonth: Int, fromDay: Int, toYear: Int, toMonth: Int, toDay: Int): Int {
    // Snapping both ends to Monday counts week boundaries crossed. A Sunday to the next day gives
    // 1, a Monday to the Sunday of the same week gives 0, and an earlier target gives a negative
    // value.
    val from = LocalDate.of(fromYear, fromMonth, fromDay).with(DayOfWeek.MONDAY)
    val to = LocalDate.of(toYear, toMonth, toDay).with(DayOfWeek.MONDAY)
    return ChronoUnit.WEEKS.between(from, to).toInt()
}

/** 0 for Monday through 6 for Sunday. */
internal fun mondayBasedWeekdayIndex(year: Int, month: Int, day: Int): Int =
    LocalDate.of(year, month, day).dayOfWeek.value - 1

/** Colour of the calendar's marks: active days, dots and progress. */
@Composable
internal fun calendarAccentColor(): Color = MaterialTheme.colorScheme.primary

/** Colour of the calendar's secondary labels and icons. */
@Composable
internal fun calendarMutedColor(): Color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.6f)

/**
 * The overview bar holds a back arrow, the title and the Pro badge, and the badge calls
 * onProClick.
 */
@Composable
internal fun CalendarOverviewTopBar(onBack: () -> Unit, onProClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .statusBarsPadding()
            .height(56.dp)
            .padding(horizontal = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        IconButton(onClick = onBack) {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回")
        }
        Text("动态日历", fontSize = 20.sp, fontWeight = FontWeight.Bold, fontFamily = wqyMicrohei)
        Spacer(Modifier.width(8.dp))
        ProNameBadge(size = 16.dp, onClick = onProClick)
    }
}

/**
 * The day bar puts a back arrow before the full date; the second line appears only when an ordinal
 * is given.
 */
@Composable
internal fun CalendarDayTopBar(year: Int, month: Int, day: Int, dayOrdinal: Int?, onBack: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .statusBarsPadding()
            .height(56.dp)
            .padding(horizontal = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        IconButton(onClick = onBack) {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回")
        }
        Column {
            Text("${year}年${month}月${day}日", fontSize = 18.sp, fontWeight = FontWeight.Bold, fontFamily = wqyMicrohei)
            // The ordinal counts the days with diaries up to this one.
            if (dayOrdinal != null) {
                Text("记录的第 $dayOrdinal 天", fontSize = 12.sp, color = calendarMutedColor(), fontFamily = wqyMicrohei)
            }
        }
    }
}

/** What non-Pro users see instead of the calendar. */
@Composable
internal fun LockedCalendar(year: Int, month: Int, onUnlock: () -> Unit) {
    // The locked view still names the month, and its only action is the button that calls
    // onUnlock.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 32.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        AppIcon(AppIcons.Lock, contentDescription = null, modifier = Modifier.size(36.dp), tint = calendarAccentColor())
        Spacer(Modifier.height(16.dp))
        Text("${year}年${month}月", fontSize = 15.sp, color = calendarMutedColor(), fontFamily = wqyMicrohei)
        Spacer(Modifier.height(8.dp))
        Text("动态日历是 PRO 功能", fontSize = 20.sp, fontWeight = FontWeight.Bold, fontFamily = wqyMicrohei)
        Spacer(Modifier.height(8.dp))
        Text(
            "按日期回看每一天写下的动态，看见每月与全年的记录足迹。",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
            fontFamily = wqyMicrohei
        )
        Spacer(Modifier.height(20.dp))
        Button(onClick = onUnlock) { Text("解锁日历", fontFamily = wqyMicrohei) }
    }
}

/**
 * A full-screen message with one text button, which calls onRetry as given.
 */
@Composable
internal fun CalendarError(error: String, onRetry: () -> Unit) {
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(error, color = MaterialTheme.colorScheme.onSurfaceVariant, textAlign = TextAlign.Center, fontFamily = wqyMicrohei)
        Spacer(Modifier.height(8.dp))
        TextButton(onClick = onRetry) { DiaryCalendarReloadText() }
    }
}
