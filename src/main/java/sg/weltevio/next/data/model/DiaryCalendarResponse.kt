package sg.weltevio.next.data.model

import com.google.gson.annotations.SerializedName
import sg.weltevio.next.domain.model.DiaryCalendarDay
import sg.weltevio.next.domain.model.DiaryCalendarMonth

data class DiaryCalendarResponse(
    val error: Int,
    val msg: String,
    @SerializedName("is_pro") val isPro: Boolean = false,
    val year: Int = 0,
    val month: Int = 0,
    val timezone: String? = "UTC",
    @SerializedName("month_diary_count") val monthDiaryCount: Int = 0,
    @SerializedName("month_active_days") val monthActiveDays: Int = 0,
    @SerializedName("year_diary_count") val yearDiaryCount: Int = 0,
    @SerializedName("year_active_days") val yearActiveDays: Int = 0,
    @SerializedName("longest_streak") val longestStreak: Int = 0,
    @SerializedName("year_month_active_days") val yearMonthActiveDays: List<Int>? = emptyList(),
    val days: List<DiaryCalendarDayDto>? = emptyList(),
    @SerializedName("selected_day") val selectedDay: Int? = null,
    @SerializedName("selected_day_ordinal") val selectedDayOrdinal: Int? = null,
    val diaries: List<DiaryDto>? = emptyList()
) {
    /**
     * Counts, year, month and the selected-day values pass through unchanged; each day keeps its
     * day and count, and its cover is mapped only when non-null, so a null days list yields an
     * empty list.
     */
    fun toDomain(): DiaryCalendarMonth = DiaryCalendarMonth(
        year = year,
        month = month,
        timezone = timezone ?: "UTC",
        monthDiaryCount = monthDiaryCount,
        monthActiveDays = monthActiveDays,
        yearDiaryCount = yearDiaryCount,
        yearActiveDays = yearActiveDays,
        longestStreak = longestStreak,
        // One entry per month; anything other than 12 values falls back to all zeros.
        yearMonthActiveDays = yearMonthActiveDays?.takeIf { it.size == 12 } ?: List(12) { 0 },
        days = days.orEmpty().map { DiaryCalendarDay(it.day, it.count, it.cover?.toDomain()) },
        selectedDay = selectedDay,
        selectedDayOrdinal = selectedDayOrdinal,
        diaries = diaries.orEmpty().map { it.toDomain() }
    )
}
