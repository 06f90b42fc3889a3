/*
 * Applies a base diary ordering and breaks its ties by creation time.
 */
package sg.weltevio.next.data.repository

import sg.weltevio.next.domain.model.Diary

internal class ThenByDescendingComparator(
    private val baseComparator: Comparator<Diary>
) : Comparator<Diary> {
    override fun compare(a: Diary, b: Diary): Int {
        val base = baseComparator.compare(a, b)
        if (base != 0) return base
        // On a tie, the larger createdAt comes first, so the newest diaries lead within each
        // group.
        return compareValues(b.createdAt, a.createdAt)
    }
}
