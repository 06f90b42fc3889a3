/*
 * Converts a parsed thread-list response into a domain page.
 */
package sg.weltevio.next.data.model

import com.google.gson.annotations.SerializedName
import sg.weltevio.next.domain.model.FeedbackThreadPage

data class FeedbackThreadListDto(
    val error: Int = 0,
    val msg: String? = null,
    val tickets: List<FeedbackThreadTicketDto>? = null,
    @SerializedName("has_more") val hasMore: Boolean = false,
    @SerializedName("needs_reply_count") val needsReplyCount: Int = 0
) {
    fun toDomain(): FeedbackThreadPage {
        return FeedbackThreadPage(
            tickets = tickets.orEmpty().mapNotNull { it.toDomain() },
            hasMore = hasMore,
            needsReplyCount = needsReplyCount.coerceAtLeast(0)
        )
    }
}
