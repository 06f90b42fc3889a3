/*
 * Stores one chat id per user under a "user:"-prefixed key, and register replaces any earlier one.
 * Each mutation checks the current state under a shared lock. When nothing would change, it skips
 * both the write and the revision bump, so collectors of revision see only real changes.
 */
package sg.weltevio.next.data.local

import android.content.Context

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Remembers, per user, which product assistant chat is registered on this device.
 *
 * The revision is bumped whenever a registration is added or removed.
 */
class ProductAssistantChatStore(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences(
        PREFS_NAME,
        Context.MODE_PRIVATE)
    private val lock = Any()
    private val _revision = MutableStateFlow(0L)
    val revision: StateFlow<Long> = _revision.asStateFlow()

    fun register(userOid: String, chatOid: String) {
        // Blank ids are ignored, and isRegistered answers false for them.
        if (userOid.isBlank() || chatOid.isBlank()) return
        synchronized(lock) {
            if (prefs.getString(key(userOid), null) == chatOid) return
            // apply updates the in-memory map at once, so the next lock-guarded read sees the new
            // value.
            prefs.edit().putString(key(userOid), chatOid).apply()
            _revision.value += 1L
        }
    }

    fun isRegistered(userOid: String, chatOid: String): Boolean {
        if (userOid.isBlank() || chatOid.isBlank()) return false
        synchronized(lock) {
            return prefs.getString(key(userOid), null) == chatOid
        }
    }

    fun clearUser(userOid: String) {
        if (userOid.isBlank()) return
        synchronized(lock) {
            if (!prefs.contains(key(userOid))) return
            prefs.edit().remove(key(userOid)).apply()
            _revision.value += 1L
        }
    }

    fun clearAll() {
        synchronized(lock) {
            // Skips the bump when nothing is stored, keeping revision stable.
            if (prefs.all.isEmpty()) return
            prefs.edit().clear().apply()
            _revision.value += 1L
        }
    }

    private fun key(userOid: String): String = "user:$userOid"

    private companion object {
        const val PREFS_NAME = "product_assistant_chat_v1"
    }
}
