/*
 * Draws the suggested question at a given index as a rounded assist chip. The chip is labelled by
 * ProductAssistantQuestionLabel, and a click runs ProductAssistantQuestionAction. The index must
 * lie within items.
 */
package sg.weltevio.next.ui.components

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AssistChip
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp
import sg.weltevio.next.data.model.ProductAssistantSuggestedQuestionDto

internal class ProductAssistantQuestionItem(
    private val items: List<ProductAssistantSuggestedQuestionDto>,
    private val onFreePro: () -> Unit,
    private val onQuestionSelected: (String) -> Unit,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        val question = items[index]
        // Keyed on the question and both callbacks, so the same handler is reused across
        // recompositions until one of them changes.
        val onClick = remember(question, onFreePro, onQuestionSelected) {
            ProductAssistantQuestionAction(question, onFreePro, onQuestionSelected)
        }
        AssistChip(
            onClick = onClick,
            label = { ProductAssistantQuestionLabel(question)() },
            shape = RoundedCornerShape(10.dp),
        )
    }
}
