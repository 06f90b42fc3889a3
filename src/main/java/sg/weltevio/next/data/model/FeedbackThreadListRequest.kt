/*
 * Request body carrying the page number and a filter string for a thread list.
 */
package sg.weltevio.next.data.model

data class FeedbackThreadListRequest(val page: Int, val filter: String)
