/*
 * Describes one feed signal event and copies it into the PullEventItem transfer object. The
 * companion holds the event type strings, random UUID event ids, position clamping, and a factory
 * for action events.
 */
package sg.weltevio.next.pull

import java.util.UUID

import sg.weltevio.next.data.model.PullEventItem

data class PullSignalEvent(
    val eventId: String,
    val type: String,
    val itemOid: String,
    val clientTs: Long,
    val dwellMs: Long? = null,
    val visibleRatio: Float? = null,
    val position: Int? = null,
) {
    /**
     * Copies all seven fields one to one; null optional fields stay null in the result.
     */
    fun toDto(): PullEventItem =
        PullEventItem(
            eventId = eventId,
            type = type,
            itemOid = itemOid,
            clientTs = clientTs,
            dwellMs = dwellMs,
            visibleRatio = visibleRatio,
            position = position,
        )

    companion object {
        const val TYPE_IMPRESSION = "impression"
        const val TYPE_DWELL = "dwell"
        const val TYPE_SKIP = "skip"
        const val TYPE_EXPAND = "expand"
        const val TYPE_PROFILE_OPEN = "profile_open"
        const val TYPE_IMAGE_VIEW = "image_view"

        // Upper bounds for reported dwell time and feed position.
        const val MAX_DWELL_MS: Long = 60L * 60L * 1000L
        private const val MAX_POSITION = 50

        fun newEventId(): String = UUID.randomUUID().toString()

        // Keeps only positions from 1 to MAX_POSITION. For example, 5 stays 5, while 0, 51 and
        // null all become null.
        fun normalizePosition(position: Int?): Int? =
            position?.takeIf { it in 1..MAX_POSITION }

        // Action events leave dwellMs and visibleRatio null. The default timestamp and id are
        // computed fresh on each call.
        fun action(
            type: String,
            itemOid: String,
            position: Int? = null,
            clientTs: Long = System.currentTimeMillis(),
            eventId: String = newEventId(),
        ): PullSignalEvent =
            PullSignalEvent(
                eventId = eventId,
                type = type,
                itemOid = itemOid,
                clientTs = clientTs,
                position = normalizePosition(position),
            )
    }
}
