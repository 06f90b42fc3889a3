/*
 * Holds one calendar day's number and count, plus an optional cover image that defaults to null.
 */
package sg.weltevio.next.data.model

data class DiaryCalendarDayDto(
    val day: Int,
    val count: Int,
    val cover: DiaryImageDto? = null
)
