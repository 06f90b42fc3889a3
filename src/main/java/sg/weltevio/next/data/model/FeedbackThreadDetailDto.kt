/*
 * Converts a parsed thread-detail response into the domain thread detail.
 */
package sg.weltevio.next.data.model

import com.google.gson.annotations.SerializedName
import sg.weltevio.next.domain.model.FeedbackThreadDetail

data class FeedbackThreadDetailDto(
    val error: Int = 0,
    val msg: String? = null,
    val ticket: FeedbackThreadTicketDto? = null,
    val messages: List<MessageDto>? = null,
    @SerializedName("has_more") val hasMore: Boolean = false
) {
    fun toDomain(): FeedbackThreadDetail? {
        // A null or unconvertible ticket makes the whole result null, even if messages arrived.
        val domainTicket = ticket?.toDomain() ?: return null
        // A missing messages list becomes an empty one.
        val domainMessages = messages.orEmpty().map { it.toDomain() }
        return FeedbackThreadDetail(domainTicket, domainMessages, hasMore)
    }
}
