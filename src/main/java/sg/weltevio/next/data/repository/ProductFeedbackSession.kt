/*
 * Groups the state of a product feedback conversation: the chat, an optional draft, the pending
 * turns and the suggested questions.
 */
package sg.weltevio.next.data.repository

import sg.weltevio.next.data.model.FeedbackDraftDto
import sg.weltevio.next.data.model.FeedbackPendingTurnDto
import sg.weltevio.next.data.model.ProductAssistantSuggestedQuestionDto
import sg.weltevio.next.domain.model.Chat

/**
 * nextStepEnabled is false unless the caller sets it.
 */
data class ProductFeedbackSession(
    val nextStepEnabled: Boolean = false,
    val chat: Chat,
    val draft: FeedbackDraftDto?,
    val pendingTurns: List<FeedbackPendingTurnDto>,
    val suggestedQuestions: List<ProductAssistantSuggestedQuestionDto>
)
