/*
 * Synchronized in-memory cache of previews keyed by user oid, holding at most 64 entries.
 */
package sg.weltevio.next.data.local

object UserProfilePreviewStore {
    private const val MAX_ENTRIES = 64

    /**
     * Access order plus removeEldestEntry evicts the least recently read or written entry once a
     * put makes size 65.
     */
    private val previews = object : LinkedHashMap<String, UserProfilePreview>(16, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, UserProfilePreview>?): Boolean {
            return size > MAX_ENTRIES
        }
    }

    @Synchronized
    fun put(userOid: String, displayName: String?, avatarPath: String?, avatarFrameId: String?) {
        // Blank oids or names are dropped, leaving any existing entry unchanged.
        if (userOid.isBlank() || displayName.isNullOrBlank()) return
        previews[userOid] = UserProfilePreview(
            userOid = userOid,
            displayName = displayName,
            avatarPath = avatarPath,
            avatarFrameId = avatarFrameId,
        )
    }

    @Synchronized
    fun get(userOid: String): UserProfilePreview? = previews[userOid]
}
