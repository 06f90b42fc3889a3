package sg.weltevio.next.data.repository

import sg.weltevio.next.domain.model.Diary

// Access-ordered map that drops the least recently used entry once it grows past maxSize.
private class DetailDiaryMemoryCache : LinkedHashMap<String, Diary>(32, 0.75f, true) {
    private val maxSize = 100
    override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Diary>?): Boolean {
        // Checked after each insert: the 101st entry evicts the eldest, leaving 100.
        return size > maxSize
    }
}
