/*
 * Keeps a chat's loaded messages as one connected window and decides how new pages and snapshots
 * join it. Older and newer pages join only when the oid they were fetched against still matches
 * the window's edge. A fresh latest window merges with a previous one only when the two share an
 * oid. Snapshots behind the current newest oid are dropped, and the displayed list adds back
 * unsent and session-sent rows on top of the window.
 */
package sg.weltevio.next.ui.screens

import sg.weltevio.next.domain.model.Message
import sg.weltevio.next.domain.model.MessageWindow
import sg.weltevio.next.domain.model.isUnsentOutgoingFor

/**
 * 一段连续的本地消息序列；边界对不上时，olderPage/newerPage 不会合并旧页或旧增量。
 */
internal data class ChatTimelineWindow(
    val messages: List<Message>,
    val hasMoreBefore: Boolean,
) {
    /** 按 oid 的字符串顺序取窗口边界。 */
    val beforeOid: String?
        get() = messages.minByOrNull { it.oid }?.oid
    /**
     * The newest edge, also by string order of oid; null for an empty window.
     */
    val afterOid: String?
        get() = messages.maxByOrNull { it.oid }?.oid

    fun contains(oid: String): Boolean = messages.any { it.oid == oid }

    fun olderPage(
        before: String,
        page: List<Message>,
    ): ChatTimelineWindow? {
        // A page fetched against an edge that has since moved is refused.
        if (before != beforeOid) return null
        // A page of 20 or more means older history may remain; a shorter one marks the start as
        // reached.
        return copy(
            messages = mergeMessageLists(page, messages),
            hasMoreBefore = page.size >= 20,
        )
    }

    fun newerPage(
        after: String,
        page: List<Message>,
    ): ChatTimelineWindow? {
        // hasMoreBefore is kept, since newer messages say nothing about older history.
        if (after != afterOid) return null
        return copy(messages = mergeMessageLists(page, messages))
    }

    /**
     * 未读锚点不在当前窗口内时返回 null，否则返回窗口内最新的 oid。
     */
    fun readableLatestOid(unreadAnchorOid: String?): String? {
        // With anchor null the newest oid is always returned.
        val latest = afterOid
        return if (unreadAnchorOid != null && !contains(unreadAnchorOid)) null else latest
    }
}

internal fun connectedChatTimeline(
    latest: MessageWindow,
    previous: ChatTimelineWindow? = null
): ChatTimelineWindow {
    val latestOids = latest.messages.mapTo(HashSet()) { it.oid }
    // A shared oid means both windows form one continuous run.
    val overlapsPrevious = previous?.messages.orEmpty().any { it.oid in latestOids }
    if (overlapsPrevious) {
        // With previous starting at "a3" and latest at "a5", "a3" < "a5", so previous reaches
        // further back and its hasMoreBefore wins.
        val beforeOid = requireNotNull(previous!!.beforeOid)
        val latestAfterOid = requireNotNull(latest.messages.minOfOrNull { it.oid })
        return ChatTimelineWindow(
            messages = mergeMessageLists(latest.messages, previous.messages),
            // The window that reaches further back decides whether older history remains.
            hasMoreBefore = if (beforeOid < latestAfterOid) previous.hasMoreBefore else latest.hasMoreBefore
        )
    }
    // Without overlap the previous window is dropped and only the latest survives.
    return ChatTimelineWindow(
        messages = mergeMessageLists(latest.messages, emptyList()),
        hasMoreBefore = latest.hasMoreBefore
    )
}

/**
 * Treats the unread window as the previous one, so the two join only when they overlap.
 */
internal fun bootstrapChatTimeline(
    latest: MessageWindow,
    unread: MessageWindow
): ChatTimelineWindow = connectedChatTimeline(
    latest = latest,
    previous = ChatTimelineWindow(unread.messages, unread.hasMoreBefore)
)

// A snapshot whose anchor falls behind the current one is stale and rejected.
internal fun acceptChatTimelineSnapshot(
    incoming: ChatTimelineWindow,
    current: ChatTimelineWindow?
): ChatTimelineWindow? {
    val currentAnchor = current?.afterOid
    val incomingAnchor = incoming.afterOid
    // Current newest "m9" with incoming "m7" returns null; equal anchors pass, and an empty
    // incoming snapshot fails once current has messages.
    if (currentAnchor != null &&
        (incomingAnchor == null || incomingAnchor < currentAnchor)
    ) {
        return null
    }
    // Even an accepted snapshot joins the current window only on overlap; otherwise it replaces
    // it.
    return connectedChatTimeline(
        latest = MessageWindow(null, incoming.hasMoreBefore, false, incoming.messages),
        previous = current
    )
}

/**
 * Records the retried message's client id for this session and returns it; a message without one
 * adds nothing and yields null.
 */
internal fun registerChatMessageRetry(
    message: Message,
    sessionOutgoingClientIds: MutableSet<String>
): String? = message.clientMsgId?.also(sessionOutgoingClientIds::add)

// Displayed rows outside the connected window survive only as unsent rows
// or as the owner's own outgoing sends of this session.
internal fun messagesForChatTimeline(
    window: ChatTimelineWindow,
    displayed: List<Message>,
    localOutgoing: List<Message>,
    ownerOid: String,
    sessionOutgoingClientIds: Set<String> = emptySet()
): List<Message> = mergeMessageLists(
    window.messages,
    mergeMessageLists(
        localOutgoing,
        displayed.filter { message ->
            message.isUnsentOutgoingFor(ownerOid) ||
                (message.userOid == ownerOid && message.clientMsgId in sessionOutgoingClientIds)
        }
    )
)

// Upper bound of older pages loaded per tap.
internal const val CHAT_UNREAD_MAX_PAGES_PER_TAP = 10
internal const val CHAT_TIMELINE_PAGE_SIZE = 20

/**
 * Counts the older pages loaded, stopping at the anchor, the caller's condition, a load returning
 * false, or 10 pages; if the anchor arrives with the third page, it returns 3.
 */
internal suspend fun loadChatUnreadPages(
    canContinue: () -> Boolean,
    containsAnchor: () -> Boolean,
    loadOlderPage: suspend () -> Boolean
): Int {
    var loaded = 0
    while (canContinue() && !containsAnchor() && loaded < CHAT_UNREAD_MAX_PAGES_PER_TAP) {
        if (!loadOlderPage()) break
        loaded += 1
    }
    return loaded
}

// A live timeline navigation applies only if its token is still current and no search window is active.
internal fun isCurrentLiveTimelineNavigation(
    requestToken: Int,
    currentToken: Int,
    searchWindowActive: Boolean
): Boolean = requestToken == currentToken && !searchWindowActive
