package sg.weltevio.next.ui.screens

/**
 * Held in memory for the process lifetime, keyed by user oid.
 */
internal object MyProfileScrollMemory {
    private val positions = mutableMapOf<String, MyProfileScrollPosition>()

    /**
     * Unknown users start at the top: index 0, offset 0, no diary.
     */
    fun position(userOid: String): MyProfileScrollPosition =
        positions[userOid] ?: MyProfileScrollPosition()

    fun update(userOid: String, index: Int, offset: Int, diaryOid: String?, hasDiaries: Boolean) {
        // Keep a diary-anchored position while the diaries are not loaded yet.
        if (!hasDiaries && positions[userOid]?.diaryOid != null) return
        // Without a diary anchor, only positions near the top are remembered.
        if (diaryOid == null && index >= 5) return
        positions[userOid] = MyProfileScrollPosition(index, offset, diaryOid)
    }
}
