/*
 * Picks and cleans the product assistant's suggested questions. It uses the server questions, else
 * the cached ones, else one built-in entry, then trims, filters, deduplicates and caps the list at
 * six.
 */
package sg.weltevio.next.data.model

const val PRODUCT_ASSISTANT_ACTION_FREE_PRO = "free_pro"

private val fallbackProductAssistantSuggestedQuestions = listOf(
    ProductAssistantSuggestedQuestionDto(
        id = "app_getting_started",
        title = "这个 App 怎么用？",
        prompt = "这个 App 怎么用？",
        action = null
    )
)

fun productAssistantSuggestedQuestionsOrFallback(
    questions: List<ProductAssistantSuggestedQuestionDto>?,
    cachedQuestions: List<ProductAssistantSuggestedQuestionDto>? = null
): List<ProductAssistantSuggestedQuestionDto> {
    // Only null falls through, so an empty server list is kept and the result can be empty.
    val source = questions ?: cachedQuestions ?: fallbackProductAssistantSuggestedQuestions
    return normalizeProductAssistantSuggestedQuestions(source)
}

fun normalizeProductAssistantSuggestedQuestions(
    questions: List<ProductAssistantSuggestedQuestionDto>
): List<ProductAssistantSuggestedQuestionDto> {
    // Keeps the first entry per id, or per prompt when the id is blank; for example, id-less
    // prompts " Hi " and "Hi" collapse to one.
    return questions.mapNotNull { question ->
        val title = question.title?.trim()?.takeIf { it.isNotEmpty() } ?: return@mapNotNull null
        val prompt = question.prompt?.trim()?.takeIf { it.isNotEmpty() } ?: return@mapNotNull null
        ProductAssistantSuggestedQuestionDto(
            id = question.id?.trim()?.takeIf { it.isNotEmpty() },
            title = title,
            prompt = prompt,
            action = question.action?.trim()?.takeIf { it.isNotEmpty() }
        )
    }.distinctBy { it.id ?: it.prompt }.take(6)
}
