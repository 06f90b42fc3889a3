/*
 * Merges pages of tickets and messages, dropping repeated oids so the first copy wins and order is
 * kept. The first message's oid is the cursor for loading older history.
 */
package sg.weltevio.next.domain.model

fun mergeFeedbackThreadTickets(
    prior: List<FeedbackThreadTicket>,
    page: List<FeedbackThreadTicket>,
): List<FeedbackThreadTicket> {
    val seen = HashSet<String>()
    for (ticket in prior) seen.add(ticket.oid)
    val added = ArrayList<FeedbackThreadTicket>()
    for (ticket in page) {
        // A repeated oid makes seen.add return false. Page tickets already in prior, or repeated
        // within the page, are skipped, and prior keeps its order.
        if (seen.add(ticket.oid)) added.add(ticket)
    }
    return prior + added
}

fun mergeFeedbackThreadMessages(
    older: List<Message>,
    current: List<Message>,
): List<Message> {
    val seen = HashSet<String>()
    val result = ArrayList<Message>()
    for (message in older + current) {
        if (seen.add(message.oid)) result.add(message)
    }
    return result
}

fun feedbackThreadOlderCursor(messages: List<Message>): String? {
    return messages.firstOrNull()?.oid
}

fun appendFeedbackThreadMessage(
    messages: List<Message>,
    message: Message,
): List<Message> {
    // Returns the same list unchanged when the oid is already present.
    return if (messages.any { it.oid == message.oid }) messages else messages + message
}

internal fun Map<String, Any?>.threadString(key: String): String? {
    // A missing key, a value that is not a string, or a blank string all give null. Otherwise the
    // value comes back trimmed.
    return (this[key] as? String)?.trim()?.takeIf { it.isNotEmpty() }
}
