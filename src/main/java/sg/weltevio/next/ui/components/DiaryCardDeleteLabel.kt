/*
 * Shows the Delete text 删除 in the error color and wqyMicrohei. Unlike DiaryCardDeleteButtonLabel,
 * it needs no RowScope receiver.
 */
package sg.weltevio.next.ui.components

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import sg.weltevio.next.ui.theme.wqyMicrohei

internal object DiaryCardDeleteLabel {
    @Composable
    fun invoke() {
        Text("删除", color = MaterialTheme.colorScheme.error, fontFamily = wqyMicrohei)
    }
}
