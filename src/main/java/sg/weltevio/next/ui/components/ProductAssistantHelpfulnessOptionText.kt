/*
 * Shows a helpfulness option's label and appends a marker when that option is selected.
 */
package sg.weltevio.next.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import sg.weltevio.next.domain.model.ProductAssistantHelpfulnessOption
import sg.weltevio.next.ui.theme.wqyMicrohei

@Composable
internal fun RowScope.ProductAssistantHelpfulnessOptionText(
    selected: Boolean,
    option: ProductAssistantHelpfulnessOption
) {
    // For example, a label X becomes "X · 已选" when selected, so the selection shows in the text
    // itself, not only through styling.
    val label = if (selected) "${option.label} · 已选" else option.label
    Text(
        text = label,
        fontSize = 12.sp,
        fontFamily = wqyMicrohei
    )
}
