/*
 * Reloads one diary from the repository by oid and, if it is found, passes onCollectionChange a
 * copy of the collection in which each entry with that oid is replaced.
 */
package sg.weltevio.next.ui.screens

import sg.weltevio.next.data.repository.DiaryRepository
import sg.weltevio.next.domain.model.DiaryCollection

internal suspend fun editDiaryRefreshCoroutine(
    repository: DiaryRepository,
    editedOid: String,
    onCollectionChange: (DiaryCollection) -> Unit,
    collection: DiaryCollection
) {
    val refreshed = repository.getDiaryByOid(editedOid)
    if (refreshed != null) {
        // Order is kept, e.g. [a, b, c] with b edited gives [a, b', c]; a null lookup leaves the
        // callback uncalled.
        val updatedList = collection.diaries.map { it ->
            if (it.oid == editedOid) refreshed else it
        }
        onCollectionChange(collection.copy(diaries = updatedList))
    }
}
