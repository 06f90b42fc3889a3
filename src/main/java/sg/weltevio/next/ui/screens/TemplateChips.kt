/*
 * Draws one rounded, clickable chip per candidate string inside a FlowRow scope. Tapping a chip
 * writes its string into coverText. The chip whose string equals the current coverText is drawn
 * filled and bordered with palette.ink, and TemplateLabel picks a matching text color.
 */
@file:OptIn(androidx.compose.foundation.layout.ExperimentalLayoutApi::class)

package sg.weltevio.next.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

private class TemplateChips(
    private val candidates: List<String>,
    private val coverText: MutableState<String>,
    private val palette: XhsPalette,
) {
    @Composable
    fun FlowRowScope.invoke() {
        // Duplicate strings in candidates produce separate chips, and all of them show as selected
        // together.
        candidates.forEach { candidate ->
            val isSelected = candidate == coverText.value
            // Keyed on coverText and candidate, so each chip keeps the same onClick lambda across
            // recompositions and gets a new one only when a key changes.
            val setCandidate = remember(coverText, candidate) {
                { coverText.value = candidate }
            }
            Surface(
                onClick = setCandidate,
                shape = RoundedCornerShape(10.dp),
                color = if (isSelected) palette.ink else Color.Transparent,
                border = BorderStroke(1.dp, if (isSelected) palette.ink else palette.line),
            ) {
                // TemplateLabel is built and then invoked at once to emit the label.
                TemplateLabel(isSelected, palette, candidate)()
            }
        }
    }
}
