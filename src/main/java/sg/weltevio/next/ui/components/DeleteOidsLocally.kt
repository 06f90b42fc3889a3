/*
 * Deletes each oid in the set from local storage, one suspended repository call after another.
 */
package sg.weltevio.next.ui.components

import sg.weltevio.next.data.repository.DiaryRepository

suspend fun deleteOidsLocally(
    oidsToRemove: Set<String>,
    diaryRepository: DiaryRepository
) {
    oidsToRemove.forEach { oid -> diaryRepository.deleteMomentLocally(oid) }
}
