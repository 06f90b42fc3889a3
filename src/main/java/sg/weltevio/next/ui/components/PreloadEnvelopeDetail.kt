/*
 * Asks the diary repository to preload moment feed ads for only the request's initial moment.
 */
package sg.weltevio.next.ui.components

import sg.weltevio.next.data.repository.DiaryRepository

internal suspend fun preloadEnvelopeDetail(
    diaryRepository: DiaryRepository,
    request: EnvelopeOpenRequest,
) {
    diaryRepository.preloadMomentFeedAds(listOf(request.initialMoment), 2000)
}
