/*
 * Shows a suggested question's title as small single-line text in the wqyMicrohei font.
 */
package sg.weltevio.next.ui.components

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import sg.weltevio.next.data.model.ProductAssistantSuggestedQuestionDto
import sg.weltevio.next.ui.theme.wqyMicrohei

internal class ProductAssistantQuestionLabel(
    private val question: ProductAssistantSuggestedQuestionDto,
) {
    @Composable
    operator fun invoke() {
        Text(
            text = question.title.orEmpty(),
            fontSize = 12.sp,
            fontFamily = wqyMicrohei,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
    }
}
