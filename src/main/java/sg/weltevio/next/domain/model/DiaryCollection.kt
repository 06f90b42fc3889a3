/*
 * Immutable value describing one diary collection: owner, cover, sort mode and diary count, with
 * diaries defaulting to an empty list when not supplied.
 */
package sg.weltevio.next.domain.model

data class DiaryCollection(
    val oid: String,
    val ownerOid: String,
    val title: String,
    val description: String,
    val visibleToVisitors: Boolean,
    val cover: DiaryImage?,
    val coverSource: String,
    val sortMode: String,
    val diaryCount: Int,
    val canManage: Boolean,
    val diaries: List<Diary> = emptyList()
)
