/*
 * Shows the content of the password submit button: a small spinner while unlocking, otherwise the
 * bold label text in the app font.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import sg.weltevio.next.ui.theme.wqyMicrohei

@Composable
private fun RowScope.DiaryTrashPasswordSubmitLabel(isUnlocking: Boolean) {
    // While isUnlocking is true the text is replaced entirely, so no label shows during
    // verification.
    if (isUnlocking) {
        CircularProgressIndicator(
            modifier = Modifier.size(20.dp),
            color = MaterialTheme.colorScheme.onPrimary,
            strokeWidth = 2.dp,
        )
    } else {
        Text("验证并进入", fontWeight = FontWeight.Bold, fontFamily = wqyMicrohei)
    }
}
