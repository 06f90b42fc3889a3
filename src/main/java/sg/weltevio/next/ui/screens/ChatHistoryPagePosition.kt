/*
 * Works out where to restore the chat history list after a page of messages is merged, anchoring
 * on the first visible message that was shown before and is still in the merged list. It also
 * decides whether a loaded page still matches the current history request.
 */
package sg.weltevio.next.ui.screens

internal fun chatHistoryPagePosition(
    previousMessageOids: Set<String>,
    mergedMessageOids: List<String>,
    visibleItems: List<ChatHistoryVisibleItem>,
    hasNewerButtonAfter: Boolean,
): ChatHistoryScrollPosition? {
    // When the top visible item is already a kept message, no restore position is returned.
    if (
        visibleItems.firstOrNull()?.key in previousMessageOids &&
        visibleItems.firstOrNull()?.key in mergedMessageOids
    ) {
        return null
    }

    val anchor = visibleItems.firstOrNull {
        it.key in previousMessageOids && it.key in mergedMessageOids
    } ?: return null
    val anchorMessageOid = anchor.key ?: return null
    val mergedMessageIndex = mergedMessageOids.indexOf(anchorMessageOid)
    // The newer-messages button adds one list item, so merged index 4 becomes list index 5.
    val buttonOffset = if (hasNewerButtonAfter) 1 else 0
    // The anchor's offset is negated for the restored scroll offset, so an item at offset -30
    // restores with 30.
    return ChatHistoryScrollPosition(
        messageOid = anchorMessageOid,
        index = mergedMessageIndex + buttonOffset,
        scrollOffset = -anchor.offset,
    )
}

/**
 * A page counts as current only when history is active and not returning to latest, with a
 * non-null anchor and a generation that both match the current ones.
 */
internal fun isCurrentChatHistoryPage(
    requestedGeneration: Int,
    currentGeneration: Int,
    requestedAnchor: String?,
    currentAnchor: String?,
    historyActive: Boolean,
    returningToLatest: Boolean,
): Boolean =
    historyActive &&
        !returningToLatest &&
        requestedAnchor != null &&
        requestedGeneration == currentGeneration &&
        requestedAnchor == currentAnchor
