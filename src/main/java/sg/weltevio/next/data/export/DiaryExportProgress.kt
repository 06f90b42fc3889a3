/*
 * Holds a status message, a completed count and an optional total.
 */
package sg.weltevio.next.data.export

data class DiaryExportProgress(val message: String, val completed: Int = 0, val total: Int? = null)
