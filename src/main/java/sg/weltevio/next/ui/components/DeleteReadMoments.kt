/*
 * Deletes the given moments from local storage by their oid, one after another; an empty list does
 * nothing.
 */
package sg.weltevio.next.ui.components

import sg.weltevio.next.data.repository.DiaryRepository
import sg.weltevio.next.domain.model.Moment

suspend fun deleteReadMoments(
    readMoments: List<Moment>,
    diaryRepository: DiaryRepository
) {
    readMoments.forEach { moment -> diaryRepository.deleteMomentLocally(moment.oid) }
}
