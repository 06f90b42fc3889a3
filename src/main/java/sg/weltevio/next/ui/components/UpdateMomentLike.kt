/*
 * Forwards only the moment's oid and the liked flag to the repository's like-status update.
 */
package sg.weltevio.next.ui.components

import sg.weltevio.next.data.repository.DiaryRepository
import sg.weltevio.next.domain.model.Moment

suspend fun updateMomentLike(
    diaryRepository: DiaryRepository,
    moment: Moment,
    liked: Boolean
) {
    diaryRepository.updateMomentLikeStatus(moment.oid, liked)
}
