/*
 * Lists the diary ids in one collection; a failed lookup or null diaries yields an empty list.
 */
package sg.weltevio.next.ui.screens

import sg.weltevio.next.data.repository.DiaryRepository

internal class FetchDiaryOids(
    private val repository: DiaryRepository,
    private val oid: String,
) {
    suspend operator fun invoke(): List<String> =
        repository.diaryCollectionDetail(oid).getOrNull()?.diaries?.map { it.oid } ?: emptyList()
}
