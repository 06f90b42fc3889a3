/*
 * Shows the restore button's content for a trash card: a 15dp spinner while restoring, otherwise a
 * restore icon, a 4dp gap and a short text label.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Restore
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import sg.weltevio.next.ui.theme.wqyMicrohei

@Composable
private fun RowScope.DiaryTrashRestoreLabel(isRestoring: Boolean) {
    // The spinner replaces the icon, spacer and text together, so no text shows while a restore
    // runs.
    if (isRestoring) {
        CircularProgressIndicator(
            modifier = Modifier.size(15.dp),
            strokeWidth = 2.dp,
        )
    } else {
        // The icon has a null contentDescription, so only the text beside it names the action.
        Icon(Icons.Outlined.Restore, contentDescription = null, modifier = Modifier.size(15.dp))
        Spacer(Modifier.width(4.dp))
        Text("恢复", fontSize = 12.sp, fontFamily = wqyMicrohei)
    }
}
