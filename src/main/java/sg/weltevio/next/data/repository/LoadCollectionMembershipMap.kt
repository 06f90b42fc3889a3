/*
 * Fetches every collection's detail concurrently and maps each contained diary's oid to that
 * collection's oid and title.
 */
package sg.weltevio.next.data.repository

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

import sg.weltevio.next.domain.model.DiaryCollectionPage

internal suspend fun loadCollectionMembershipMap(
    repository: DiaryRepository,
    collectionPage: DiaryCollectionPage
): Map<String, Pair<String, String>> = coroutineScope {
    val pairsDeferred = collectionPage.collections.map { summary ->
        async {
            // A collection whose detail can't be loaded adds no entries rather than failing the
            // whole map.
            val detail = repository.diaryCollectionDetail(summary.oid).getOrNull()
                ?: return@async emptyList()
            detail.diaries.map { diary ->
                diary.oid to (detail.oid to detail.title)
            }
        }
    }

    // When a diary sits in several collections, toMap keeps the last collection in page order.
    pairsDeferred.awaitAll()
        .flatten()
        .toMap()
}
