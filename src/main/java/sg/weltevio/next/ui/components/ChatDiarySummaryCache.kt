/*
 * Caches diary summaries by oid, and both methods are synchronized on the object.
 */
package sg.weltevio.next.ui.components

/** [ChatDiarySummary] 小缓存（按访问顺序淘汰最旧项）。 */
internal object ChatDiarySummaryCache {
    private const val MAX_ENTRIES = 200
    private val entries =
        object : LinkedHashMap<String, ChatDiarySummary>(64, 0.75f, true) {
            override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, ChatDiarySummary>?): Boolean =
                size > MAX_ENTRIES
        }

    @Synchronized
    fun get(oid: String): ChatDiarySummary? = entries[oid]

    @Synchronized
    fun put(oid: String, summary: ChatDiarySummary) {
        entries[oid] = summary
    }
}
