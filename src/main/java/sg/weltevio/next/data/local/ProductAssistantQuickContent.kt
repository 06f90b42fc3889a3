/*
 * Cached suggested questions and next-step flag, tagged with the owner, environment and chat they
 * belong to.
 */
package sg.weltevio.next.data.local

import sg.weltevio.next.data.model.ProductAssistantSuggestedQuestionDto

data class ProductAssistantQuickContent(
    val ownerOid: String,
    val environment: String,
    val chatOid: String,
    val nextStepEnabled: Boolean,
    val questions: List<ProductAssistantSuggestedQuestionDto>
)
