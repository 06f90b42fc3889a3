/*
 * Remembers which popup oids have already been seen, keeping an in-memory set that is mirrored
 * into SharedPreferences. init must run first: until then hasSeen finds nothing, and markSeen
 * changes only memory.
 */
package sg.weltevio.next.data.local

import android.content.Context
import android.content.SharedPreferences

object AppPopupStore {
    private const val PREFS_NAME = "app_popup_prefs"
    private const val KEY_SEEN_OIDS = "seen_popup_oids"
    private val seenOids = mutableSetOf<String>()
    private var prefs: SharedPreferences? = null

    fun init(context: Context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        seenOids.clear()
        val stored = prefs?.getStringSet(KEY_SEEN_OIDS, emptySet()).orEmpty()
        seenOids.addAll(stored)
    }

    fun hasSeen(oid: String): Boolean = seenOids.contains(oid)

    fun markSeen(oid: String) {
        // Blank oids and repeats return early, so each new oid is saved only once.
        if (oid.isBlank() || seenOids.contains(oid)) return
        seenOids.add(oid)
        // Stores a fresh copy instead of the live seenOids set.
        prefs?.edit()?.putStringSet(KEY_SEEN_OIDS, HashSet(seenOids))?.apply()
    }
}
