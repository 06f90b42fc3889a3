/*
 * Icon button that shows the shared close icon and runs onCancel; it is disabled whenever isSaving
 * is true.
 */
package sg.weltevio.next.ui.components

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun ImageCropCancelButton(
    onCancel: () -> Unit,
    isSaving: MutableState<Boolean>,
) {
    IconButton(onClick = onCancel, enabled = !isSaving.value, content = ImageCropActivitySingletons.cropCloseIcon)
}
