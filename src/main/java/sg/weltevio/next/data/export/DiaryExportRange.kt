/*
 * Both bounds are null, or both are set with start before end.
 */
package sg.weltevio.next.data.export

data class DiaryExportRange(val startAt: Long? = null, val endAt: Long? = null) { init { require(startAt == null && endAt == null || startAt != null && endAt != null && startAt < endAt) } }
