package sg.weltevio.next.ui.screens

import sg.weltevio.next.domain.model.Message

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
     * String order, not numeric: "9" sorts after "10".
     */
    val afterOid: String?
        get() = messages.maxByOrNull { it.oid }?.oid

    fun contains(oid: String): Boolean = messages.any { it.oid == oid }

    fun olderPage(
        before: String,
        page: List<Message>,
    ): ChatTimelineWindow? {
        // A stale boundary yields null instead of merging a page that is not adjacent.
        if (before != beforeOid) return null
        // A page of 20 or more means older messages may remain; 19 means none.
        return copy(
            messages = mergeMessageLists(page, messages),
            hasMoreBefore = page.size >= 20,
        )
    }

    fun newerPage(
        after: String,
        page: List<Message>,
    ): ChatTimelineWindow? {
        if (after != afterOid) return null
        // hasMoreBefore is left unchanged.
        return copy(messages = mergeMessageLists(page, messages))
    }

    /**
     * 未读锚点不在当前窗口内时返回 null，否则返回窗口内最新的 oid。
     */
    fun readableLatestOid(unreadAnchorOid: String?): String? {
        val latest = afterOid
        // A null anchor returns latest, which is null for an empty window.
        return if (unreadAnchorOid != null && !contains(unreadAnchorOid)) null else latest
    }
}
