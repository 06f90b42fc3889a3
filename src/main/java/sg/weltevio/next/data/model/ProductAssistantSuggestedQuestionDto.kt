/*
 * Suggested assistant question whose fields are all nullable and are cleaned by
 * normalizeProductAssistantSuggestedQuestions.
 */
package sg.weltevio.next.data.model

data class ProductAssistantSuggestedQuestionDto(
    val id: String? = null,
    val title: String? = null,
    val prompt: String? = null,
    val action: String? = null
)
