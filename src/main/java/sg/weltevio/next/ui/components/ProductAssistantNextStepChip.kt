/*
 * Shows the next-step action as a rounded assist chip inside a lazy list item. Its label comes
 * from ProductAssistantNextStepText, which is given the opening flag. The chip stays disabled
 * while the flag is true, so it cannot be clicked again while the step is opening.
 */
package sg.weltevio.next.ui.components

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AssistChip
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

internal class ProductAssistantNextStepChip(
    private val nextStepOpening: Boolean,
    private val onNextStep: () -> Unit,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        AssistChip(
            onClick = onNextStep,
            label = { ProductAssistantNextStepText(nextStepOpening) },
            modifier = Modifier.semantics(mergeDescendants = false) {
                // This fixed accessibility description is set on the chip's own node and does not
                // change with the opening flag.
                contentDescription = "下一步，看看正在讨论和准备的功能"
            },
            // Disabled while the next step is already being opened
            enabled = !nextStepOpening,
            shape = RoundedCornerShape(10.dp),
        )
    }
}
