/*
 * Orders diaries so that pinned ones come first, since false sorts before true.
 */
package sg.weltevio.next.data.repository

import sg.weltevio.next.domain.model.Diary

internal class PinnedDescendingComparator : Comparator<Diary> {
    override fun compare(a: Diary, b: Diary): Int = compareValues(b.isPinned, a.isPinned)
}
