/*
 * Orders diary ids by creation time, ascending, taking it from the diary's status entry or else
 * its first grouped moment.
 */
package sg.weltevio.next.ui.components

import sg.weltevio.next.domain.model.Moment
import sg.weltevio.next.domain.model.MomentStatusItem

private class DiaryCreatedAtComparator<T>(
    private val statusByDiary: Map<String, MomentStatusItem?>,
    private val groupedMoments: Map<String, List<Moment>>,
) : Comparator<String> {
    override fun compare(first: String, second: String): Int {
        // A diary with neither source counts as 0L, so it sorts before any diary with a positive
        // time.
        val firstCreatedAt = statusByDiary[first]?.createdAt
            ?: groupedMoments[first]?.firstOrNull()?.diaryCreatedAt
            ?: 0L
        val secondCreatedAt = statusByDiary[second]?.createdAt
            ?: groupedMoments[second]?.firstOrNull()?.diaryCreatedAt
            ?: 0L
        return firstCreatedAt.compareTo(secondCreatedAt)
    }
}
