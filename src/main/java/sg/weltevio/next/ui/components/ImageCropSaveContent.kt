/*
 * Content for the save button: a small progress spinner while isSaving is true, and otherwise the
 * text label. Both use the onPrimary colour to match the primary button container.
 */
package sg.weltevio.next.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import sg.weltevio.next.ui.theme.wqyMicrohei

@Composable
internal fun RowScope.ImageCropSaveContent(isSaving: MutableState<Boolean>) {
    if (isSaving.value) {
        // Horizontal padding and a 2dp stroke keep the spinner compact inside the button.
        CircularProgressIndicator(
            modifier = Modifier.padding(horizontal = 8.dp),
            strokeWidth = 2.dp,
            color = MaterialTheme.colorScheme.onPrimary,
        )
    } else {
        Text("完成", color = MaterialTheme.colorScheme.onPrimary, fontFamily = wqyMicrohei)
    }
}
