/*
 * Fills in missing collection fields for diaries that have just been saved. It updates the
 * in-memory cache and then the DAO, and it only does so while the given generation is still the
 * repository's latest save.
 */
package sg.weltevio.next.data.repository

import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withTimeoutOrNull

import sg.weltevio.next.domain.model.Diary

internal suspend fun syncCollectionFields(generation: Long, repository: DiaryRepository, merged: List<Diary>) {
    // If enrichment takes more than 2 seconds, this gives up quietly and changes nothing.
    val withCollection = withTimeoutOrNull(2_000L) { repository.withCollectionFields(merged) } ?: return
    // Skip if a newer save started meanwhile or nothing was enriched
    if (generation != repository.diarySaveGeneration.get() || withCollection == merged) return
    val collectionsByOid = withCollection.associateBy { it.oid }
    repository.diaryMemoryCache.update { current ->
        current.map { diary ->
            val withCol = collectionsByOid[diary.oid]
            // A title already in the cache is never overwritten; only a blank one takes a
            // non-blank enriched title.
            if (withCol != null && diary.collectionTitle.isNullOrBlank() && !withCol.collectionTitle.isNullOrBlank())
                diary.copy(collectionOid = withCol.collectionOid, collectionTitle = withCol.collectionTitle) else diary
        }
    }
    // Every enriched diary with a non-blank title is written to the DAO, even if it is not in the
    // cache.
    withCollection.forEach { diary -> if (!diary.collectionTitle.isNullOrBlank()) repository.diaryDao.updateCollectionFields(diary.oid, diary.collectionOid, diary.collectionTitle) }
}
