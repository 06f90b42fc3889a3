/*
 * One diary page load: the diaries, how many were appended, whether more pages exist, and an
 * optional total.
 */
package sg.weltevio.next.data.repository

import sg.weltevio.next.domain.model.Diary

data class OwnDiaryPageLoad(
    val diaries: List<Diary>,
    val appendedCount: Int,
    val hasMore: Boolean,
    val total: Int?
)
