/*
 * Orders pinned diaries ahead of unpinned ones.
 */
package sg.weltevio.next.data.repository

import sg.weltevio.next.domain.model.Diary

internal class PinnedFirstComparator : Comparator<Diary> {
    override fun compare(
        o1: Diary,
        o2: Diary
    ): Int {
        // The swapped arguments put true before false.
        return compareValues(o2.isPinned, o1.isPinned)
    }
}
