/*
 * Click handler for one suggested question: action "free_pro" calls onFreePro; otherwise the
 * prompt goes to onQuestionSelected.
 */
package sg.weltevio.next.ui.components

import sg.weltevio.next.data.model.ProductAssistantSuggestedQuestionDto

internal class ProductAssistantQuestionAction(
    private val question: ProductAssistantSuggestedQuestionDto,
    private val onFreePro: () -> Unit,
    private val onQuestionSelected: (String) -> Unit,
) : () -> Unit {
    override fun invoke() {
        if (question.action == "free_pro") {
            onFreePro()
        } else {
            // A null prompt makes the click do nothing.
            question.prompt?.let(onQuestionSelected)
        }
    }
}
