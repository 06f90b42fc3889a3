package sg.weltevio.next.domain.model

/**
 * No check links count and cover; each is taken as given.
 */
data class DiaryCalendarDay(
    /** Day of month */
    val day: Int,
    val count: Int,
    /** Cover image of this day, null when there is none */
    val cover: DiaryImage?
)
