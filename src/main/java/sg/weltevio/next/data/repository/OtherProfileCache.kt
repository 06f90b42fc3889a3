package sg.weltevio.next.data.repository

import java.util.LinkedHashMap
import kotlin.Pair
import sg.weltevio.next.domain.model.Diary
import sg.weltevio.next.domain.model.User

/**
 * Bounded LRU in-memory cache (max 20 entries) keyed by String. LinkedHashMap's
 * accessOrder evicts the least-recently-used entry once size exceeds 20.
 */
internal class OtherProfileCache : LinkedHashMap<String, Pair<User, List<Diary>>>(16, 0.75f, true) {
    /**
     * Called after each put. Returning true drops the least-recently-accessed entry, so size stays
     * at most 20.
     */
    override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Pair<User, List<Diary>>>?): Boolean =
        size > 20
}
