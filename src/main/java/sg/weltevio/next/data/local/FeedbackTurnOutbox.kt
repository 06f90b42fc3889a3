/*
 * Keeps a persisted first-in, first-out queue of feedback turns, identified by user, chat and
 * message. The list lives in memory and is rewritten as one JSON string under a single preferences
 * key after every change, always under one lock. The constructor, enqueue and next first prune
 * entries older than seven days and keep only the newest hundred. Enqueueing with
 * wakeActiveSession bumps a revision counter for observers.
 */
package sg.weltevio.next.data.local

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Device-local queue of pending feedback turns, kept in SharedPreferences as
 * identifiers with their message type and enqueue time.
 */
class FeedbackTurnOutbox(context: Context) {
    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences("product_feedback_turn_outbox_v1", Context.MODE_PRIVATE)
    private val gson = Gson()
    private val lock = Any()
    /**
     * Filled from storage here, so prefs and gson must stay declared above this line, or load
     * would see them uninitialized.
     */
    private var entries = load().toMutableList()
    private val mutableBackgroundEnqueueRevision = MutableStateFlow(0L)
    val backgroundEnqueueRevision: StateFlow<Long> = mutableBackgroundEnqueueRevision.asStateFlow()

    init {
        synchronized(lock) {
            // Drops entries that went stale while the app was closed, and writes back only when
            // something was removed.
            if (prune(System.currentTimeMillis())) persist()
        }
    }

    fun enqueue(
        userOid: String,
        chatOid: String,
        messageOid: String,
        messageType: String,
        referenceTimeMillis: Long = System.currentTimeMillis(),
        wakeActiveSession: Boolean = false,
    ) {
        if (userOid.isBlank() || chatOid.isBlank() || messageOid.isBlank()) return
        synchronized(lock) {
            prune(referenceTimeMillis)
            // A repeat of the same user, chat and message triple is ignored, keeping the first
            // enqueue time and queue position; messageType is not compared.
            if (entries.any {
                    it.userOid == userOid && it.chatOid == chatOid && it.messageOid == messageOid
                }
            ) return
            entries.add(PendingFeedbackTurn(userOid, chatOid, messageOid, messageType, referenceTimeMillis))
            if (entries.size > MAXIMUM_ENTRIES) {
                // Entries are appended in order, so keeping the last hundred drops the oldest.
                entries = entries.takeLast(MAXIMUM_ENTRIES).toMutableList()
            }
            persist()
            if (wakeActiveSession) {
                mutableBackgroundEnqueueRevision.value = mutableBackgroundEnqueueRevision.value + 1
            }
        }
    }

    fun next(userOid: String, chatOid: String): PendingFeedbackTurn? = synchronized(lock) {
        if (prune(System.currentTimeMillis())) persist()
        // The first match is the oldest pending turn for this chat.
        entries.firstOrNull { it.userOid == userOid && it.chatOid == chatOid }
    }

    fun hasPending(userOid: String, chatOid: String): Boolean = next(userOid, chatOid) != null

    fun remove(turn: PendingFeedbackTurn) {
        synchronized(lock) {
            entries.removeAll {
                it.userOid == turn.userOid &&
                    it.chatOid == turn.chatOid &&
                    it.messageOid == turn.messageOid
            }
            persist()
        }
    }

    fun clear(userOid: String, chatOid: String) {
        synchronized(lock) {
            entries.removeAll { it.userOid == userOid && it.chatOid == chatOid }
            persist()
        }
    }

    fun clearUser(userOid: String) {
        if (userOid.isBlank()) return
        synchronized(lock) {
            entries.removeAll { it.userOid == userOid }
            persist()
        }
    }

    fun clearAll() {
        synchronized(lock) {
            entries.clear()
            persist()
        }
    }

    /**
     * Example: with referenceTimeMillis 1,000,000,000 the cutoff is 1,000,000,000 - 604,800,000 =
     * 395,200,000, and an entry enqueued exactly at 395,200,000 stays because the test is
     * inclusive. Returns true only when the size changed, so callers can skip persisting.
     */
    private fun prune(referenceTimeMillis: Long): Boolean {
        val previousSize = entries.size
        val oldestAllowedAt = referenceTimeMillis - MAXIMUM_AGE_MILLIS
        entries = entries.filter { it.enqueuedAtMillis >= oldestAllowedAt }
            .takeLast(MAXIMUM_ENTRIES)
            .toMutableList()
        return entries.size != previousSize
    }

    private fun load(): List<PendingFeedbackTurn> {
        val payload = prefs.getString(STORAGE_KEY, null) ?: return emptyList()
        // Unreadable JSON gives an empty queue, which the next persist overwrites.
        return runCatching {
            val type = object : TypeToken<List<PendingFeedbackTurn>>() {}.type
            gson.fromJson<List<PendingFeedbackTurn>>(payload, type) ?: emptyList()
        }.getOrDefault(emptyList())
    }

    private fun persist() {
        if (entries.isEmpty()) {
            prefs.edit().remove(STORAGE_KEY).apply()
        } else {
            prefs.edit().putString(STORAGE_KEY, gson.toJson(entries)).apply()
        }
    }

    private companion object {
        const val STORAGE_KEY = "turns"
        const val MAXIMUM_ENTRIES = 100
        const val MAXIMUM_AGE_MILLIS = 7 * 24 * 60 * 60 * 1000L
    }
}
