/*
 * Holds repository constants and appends moments whose oid isn't already listed.
 */
@file:JvmName("DiaryRepositoryKt")

package sg.weltevio.next.data.repository

import sg.weltevio.next.domain.model.Moment

internal const val ALBUM_FIRST_PAGE_CACHE_KEY = "album_first_page"
private const val ALBUM_FRESHNESS_MILLIS = 30000L
private const val CLOUD_DRAFT_NOT_FOUND = 4

fun mergeMomentsByOid(existing: List<Moment>, additions: List<Moment>): List<Moment> {
    val seenOids = existing.mapTo(mutableSetOf()) { it.oid }
    // set.add is false for a seen oid, so duplicates within additions are dropped too.
    return existing + additions.filter { seenOids.add(it.oid) }
}
