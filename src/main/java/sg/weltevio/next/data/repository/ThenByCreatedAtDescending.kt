/*
 * Wraps a comparator and breaks its ties by placing the newest creation time first.
 */
package sg.weltevio.next.data.repository

import sg.weltevio.next.domain.model.Diary

private class ThenByCreatedAtDescending(
    private val comparator: Comparator<Diary>
) : Comparator<Diary> {
    override fun compare(
        o1: Diary,
        o2: Diary
    ): Int {
        val result = comparator.compare(o1, o2)
        if (result != 0) return result
        // The swapped arguments make a later createdAt sort first.
        return compareValues(o2.createdAt, o1.createdAt)
    }
}
