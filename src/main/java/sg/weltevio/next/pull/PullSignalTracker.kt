package sg.weltevio.next.pull

/**
 * Pure state machine producing implicit pull signals from the feed's visibility
 * stream. Emits at most one impression (dwellMs null) per item and one dwell/skip
 * terminator per item appearance.
 */
class PullSignalTracker(
    private val sink: (PullSignalEvent) -> Unit,
    private val clock: () -> Long = { System.currentTimeMillis() },
    private val eventIdFactory: () -> String = { PullSignalEvent.newEventId() },
) {
    data class Visibility(
        val itemOid: String,
        val ratio: Float,
        val position: Int? = null,
    )

    private class Appearance(
        val itemOid: String,
        val position: Int?,
        val startedAt: Long,
        var lastRatio: Float,
    )

    private val active = LinkedHashMap<String, Appearance>()
    // This set is never cleared, not even by stop, so each item gets at most one impression for
    // the tracker's lifetime. A reappearing item only produces dwell or skip.
    private val impressed = HashSet<String>()
    private var paused = false
    private var lastSnapshot: List<Visibility> = emptyList()

    fun updateVisibility(visible: List<Visibility>, nowMs: Long = clock()) {
        // The snapshot is stored even while paused, so resume can rebuild appearances from what is
        // currently on screen.
        lastSnapshot = visible
        if (paused) return
        applySnapshot(visible, nowMs)
    }

    fun tick(nowMs: Long = clock()) {
        if (paused) return
        emitDueImpressions(nowMs)
    }

    /**
     * Absolute time at which the next pending impression becomes due, or null
     * if none is pending / paused / stopped.
     */
    fun nextImpressionDueAtMs(): Long? {
        if (paused) return null
        return active.values
            .filter { it.itemOid !in impressed }
            .minOfOrNull { it.startedAt + IMPRESSION_MIN_MS }
    }

    fun pause(nowMs: Long = clock()) {
        if (paused) return
        endAll(nowMs)
        paused = true
    }

    fun resume(nowMs: Long = clock()) {
        if (!paused) return
        paused = false
        // New appearances start at nowMs, so time spent paused never counts toward dwell.
        applySnapshot(lastSnapshot, nowMs)
    }

    /** Terminal stop: flush everything, drop the snapshot. */
    fun stop(nowMs: Long = clock()) {
        endAll(nowMs)
        lastSnapshot = emptyList()
        // The tracker is left paused, so later updates only store the snapshot and ticks emit
        // nothing until resume.
        paused = true
    }

    fun trackAction(type: String, itemOid: String, position: Int? = null, nowMs: Long = clock()) {
        sink(PullSignalEvent.action(type = type, itemOid = itemOid, position = position, clientTs = nowMs, eventId = eventIdFactory()))
    }

    private fun applySnapshot(visible: List<Visibility>, nowMs: Long) {
        // Emit impressions that became due before any item is retired.
        emitDueImpressions(nowMs)

        val currentByOid = LinkedHashMap<String, Visibility>()
        for (v in visible) {
            // Blank ids and ratios under 0.5 are ignored, while exactly 0.5 counts. For duplicate
            // ids the last entry wins.
            if (!v.itemOid.isBlank() && v.ratio >= VISIBLE_THRESHOLD) {
                currentByOid[v.itemOid] = v
            }
        }

        // Retire appearances no longer visible.
        val iterator = active.entries.iterator()
        while (iterator.hasNext()) {
            val (oid, appearance) = iterator.next()
            if (oid !in currentByOid) {
                iterator.remove()
                endAppearance(appearance, nowMs)
            }
        }

        // Start tracking newly visible items, refresh ratio for ones already tracked.
        for (v in currentByOid.values) {
            val existing = active[v.itemOid]
            if (existing == null) {
                // Position is fixed at first sighting; later snapshots only refresh the ratio.
                active[v.itemOid] = Appearance(
                    itemOid = v.itemOid,
                    position = PullSignalEvent.normalizePosition(v.position),
                    startedAt = nowMs,
                    lastRatio = v.ratio.coerceIn(0f, 1f),
                )
            } else {
                existing.lastRatio = v.ratio.coerceIn(0f, 1f)
            }
        }
    }

    private fun emitDueImpressions(nowMs: Long) {
        for (appearance in active.values) {
            if (appearance.itemOid in impressed) continue
            // The check is inclusive: an appearance started at 4000 is due at 5000.
            if (nowMs - appearance.startedAt >= IMPRESSION_MIN_MS) {
                impressed.add(appearance.itemOid)
                emit(PullSignalEvent.TYPE_IMPRESSION, appearance, nowMs, dwellMs = null)
            }
        }
    }

    private fun endAll(nowMs: Long) {
        emitDueImpressions(nowMs)
        val all = active.values.toList()
        active.clear()
        for (appearance in all) {
            endAppearance(appearance, nowMs)
        }
    }

    private fun endAppearance(appearance: Appearance, nowMs: Long) {
        // Dwell is clamped to 0..3,600,000 ms, so a clock moving backwards yields 0 and a skip.
        val dwell = (nowMs - appearance.startedAt).coerceIn(0L, PullSignalEvent.MAX_DWELL_MS)
        // This uses the same 1000 ms threshold as impressions. Both callers flush due impressions
        // at the same nowMs first, so a dwell never comes before the item's impression.
        val type = if (dwell >= IMPRESSION_MIN_MS) PullSignalEvent.TYPE_DWELL else PullSignalEvent.TYPE_SKIP
        emit(type, appearance, nowMs, dwellMs = dwell)
    }

    private fun emit(type: String, appearance: Appearance, nowMs: Long, dwellMs: Long?) {
        sink(
            PullSignalEvent(
                eventId = eventIdFactory(),
                type = type,
                itemOid = appearance.itemOid,
                clientTs = nowMs,
                dwellMs = dwellMs,
                visibleRatio = appearance.lastRatio,
                position = appearance.position,
            ),
        )
    }

    companion object {
        /** Minimum on-screen fraction for an item to count as visible. */
        const val VISIBLE_THRESHOLD = 0.5f

        /** Visible time needed for an impression; shorter dwell ends as a skip. */
        const val IMPRESSION_MIN_MS = 1000L
    }
}
