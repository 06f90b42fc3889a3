/*
 * Immutable value holding one month's diary counts and active days, year totals, longest streak,
 * per-day entries, and an optional selected day with its diaries.
 */
package sg.weltevio.next.domain.model

data class DiaryCalendarMonth(
    val year: Int,
    val month: Int,
    val timezone: String,
    val monthDiaryCount: Int,
    val monthActiveDays: Int,
    val yearDiaryCount: Int,
    val yearActiveDays: Int,
    val longestStreak: Int,
    val yearMonthActiveDays: List<Int>,
    val days: List<DiaryCalendarDay>,
    val selectedDay: Int?,
    val selectedDayOrdinal: Int?,
    val diaries: List<Diary>
)
