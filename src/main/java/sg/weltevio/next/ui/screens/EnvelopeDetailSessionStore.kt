/*
 * Keeps sessions in a process-wide, thread-safe map. Each put stores under a fresh random UUID
 * string and returns that key.
 */
package sg.weltevio.next.ui.screens

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

internal object EnvelopeDetailSessionStore {
    private val sessions = ConcurrentHashMap<String, EnvelopeDetailSession>()

    fun put(session: EnvelopeDetailSession): String {
        val id = UUID.randomUUID().toString()
        sessions[id] = session
        return id
    }

    /**
     * A null id gives null without touching the map, and an unknown id also gives null.
     */
    fun get(id: String?): EnvelopeDetailSession? =
        id?.let(sessions::get)

    fun remove(id: String?) {
        id?.let(sessions::remove)
    }
}
