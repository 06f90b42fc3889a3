/*
 * Draws the Delete text 删除 for a button in a row, using the theme's error color to mark a
 * destructive action, in wqyMicrohei.
 */
package sg.weltevio.next.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import sg.weltevio.next.ui.theme.wqyMicrohei

internal object DiaryCardDeleteButtonLabel {
    @Composable
    fun RowScope.invoke() {
        Text("删除", color = MaterialTheme.colorScheme.error, fontFamily = wqyMicrohei)
    }
}
