/*
 * Draws the muted Cancel text 取消 in wqyMicrohei for a button. Because invoke is a RowScope member
 * extension, it must be called inside a Row with this object in scope.
 */
package sg.weltevio.next.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import sg.weltevio.next.ui.theme.wqyMicrohei

internal object DiaryCardCancelButtonLabel {
    @Composable
    fun RowScope.invoke() {
        Text("取消", color = MaterialTheme.colorScheme.onSurfaceVariant, fontFamily = wqyMicrohei)
    }
}
