/*
 * Draws one page of a paged week strip, where each page shows the week at an offset from the week
 * of initialDate. invoke turns the pager page index into that offset, fetches the week's dates
 * through weekAtOffset and draws each date as an equal-width, clickable cell. Selection and diary
 * markers are read from constructor values only. A tap just reports its date through onDateClick,
 * so the highlight moves only when the caller builds a new instance with updated selected values.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * All inputs are fixed at construction, so each instance renders one snapshot of the selection and
 * of the diary dates.
 */
internal class WeekStripPage(
    private val initialDate: CalendarWeekDate,
    private val centerPage: Int,
    private val selectedYear: Int,
    private val selectedMonth: Int,
    private val selectedDay: Int,
    private val selectedHasDiaries: Boolean,
    private val activeDates: Set<String>,
    private val onDateClick: (year: Int, month: Int, day: Int) -> Unit,
) {
    @Composable
    operator fun invoke(scope: PagerScope, page: Int) {
        // centerPage is the pager index of initialDate's week, so page 502 with centerPage 500
        // passes +2 and page 499 passes -1.
        val week = weekAtOffset(initialDate.year, initialDate.month, initialDate.day, page - centerPage)
        Row(Modifier.fillMaxSize().padding(7.dp), horizontalArrangement = Arrangement.spacedBy(3.dp), verticalAlignment = Alignment.Top) {
            week.forEach { date ->
                val selected = date.year == selectedYear && date.month == selectedMonth && date.day == selectedDay
                // Because && binds tighter than ||, this reads (selected && selectedHasDiaries) ||
                // key in activeDates. The selected day can get a dot from either source, while
                // other days get one only from activeDates.
                val hasDiary = selected && selectedHasDiaries || activeDates.contains(calendarDateKey(date.year, date.month, date.day))
                // weight(1f) splits the row width evenly among the week's dates, and every cell
                // stays clickable, including the selected one.
                Box(
                    Modifier.weight(1f).fillMaxHeight()
                        .clip(RoundedCornerShape(17.dp))
                        .background(if (selected) MaterialTheme.colorScheme.primary else Color.Transparent)
                        .clickable { onDateClick(date.year, date.month, date.day) },
                    contentAlignment = Alignment.TopStart,
                ) {
                    Column(
                        modifier = Modifier.align(Alignment.Center),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Text(
                            date.weekday,
                            color = if (selected) MaterialTheme.colorScheme.onPrimary.copy(alpha = 0.78f) else calendarMutedColor(),
                            fontSize = 10.sp,
                            fontWeight = FontWeight.Bold,
                        )
                        Spacer(Modifier.height(5.dp))
                        Text(
                            date.day.toString(),
                            color = if (selected) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.onSurface,
                            fontSize = 17.sp,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                    // The dot is aligned to the cell's bottom edge, below the centered column. On
                    // a selected cell it uses onPrimary so it stays visible against the primary
                    // fill.
                    if (hasDiary) {
                        Box(
                            Modifier.align(Alignment.BottomCenter)
                                .padding(bottom = 5.dp)
                                .size(6.dp)
                                .clip(CircleShape)
                                .background(if (selected) MaterialTheme.colorScheme.onPrimary else calendarAccentColor()),
                        )
                    }
                }
            }
        }
    }
}
