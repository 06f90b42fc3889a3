/*
 * Holds a draft id, a nullable message and a non-null, possibly empty list of suggested questions.
 */
package sg.weltevio.next.data.repository

import sg.weltevio.next.data.model.ProductAssistantSuggestedQuestionDto
import sg.weltevio.next.domain.model.Message

data class ProductFeedbackDiscardResult(
    val draftOid: String,
    val message: Message?,
    val suggestedQuestions: List<ProductAssistantSuggestedQuestionDto>
)
