/*
 * Draws one settings row that runs the block-list navigation callback on click. The row's value
 * text is empty, and the column scope is accepted but not used.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import sg.weltevio.next.ui.components.SettingsClickItem
import sg.weltevio.next.ui.icons.LucidIcon

internal class BlockListItem(private val onNavigateToBlockList: () -> Unit) {
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        SettingsClickItem("\u9ed1\u540d\u5355", LucidIcon.Lock, "", onClick = onNavigateToBlockList)
    }
}
