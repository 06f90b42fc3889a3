/*
 * Holds one page of trashed diaries with a count, limit and retention seconds.
 */
package sg.weltevio.next.domain.model

data class DiaryTrashPage(
    val diaries: List<DiaryTrashItem>,
    val count: Int,
    val limit: Int,
    val retentionSeconds: Int
)
