/*
 * Carries the outcome of one feedback turn; the reply and the draft may each be null.
 */
package sg.weltevio.next.data.repository

import sg.weltevio.next.data.model.FeedbackDraftDto
import sg.weltevio.next.domain.model.Message

data class ProductFeedbackTurnResult(
    val assistantMessage: Message?,
    val draft: FeedbackDraftDto?
)
