/*
 * Draws one entry of a lazy list of saved custom colours. It reads the colour id at the given
 * index and resolves it to a colour through ThemeStore. It marks the entry selected when that id
 * equals the id ThemeStore derives from the preview colour, then passes the colour, an
 * animated-item modifier and a click action to SavedCustomColorOption.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import sg.weltevio.next.data.local.ThemeStore

internal class SavedColorItemContent(
    private val items: List<String>,
    private val previewColor: Color,
    private val onSelectSavedColor: (String) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or this lookup throws.
        val colorId = items[index]
        // animateItem is only reachable inside LazyItemScope, hence the with(scope).
        val itemModifier: androidx.compose.ui.Modifier = with(scope) { Modifier.animateItem() }
        val color = ThemeStore.resolveThemeColor(colorId)
        val selected = ThemeStore.customColorId(previewColor) == colorId
        // Keyed on callback and id, so the same action instance is reused across recompositions
        // until either changes.
        val onClick = remember(onSelectSavedColor, colorId) {
            SavedColorSelectAction(onSelectSavedColor, colorId)
        }
        SavedCustomColorOption(
            modifier = itemModifier,
            color = color,
            selected = selected,
            onClick = onClick,
        )
    }
}
