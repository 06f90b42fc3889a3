/*
 * Save button for the crop screen: a click with a loaded bitmap and no save in progress launches
 * cropAndDeliver in the given scope, which sets isSaving around the crop. The button's enabled
 * state and its ImageCropSaveContent label follow the same shared state, so a save disables the
 * button and swaps the label for a spinner until the save ends.
 */
package sg.weltevio.next.ui.components

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.unit.IntSize
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun RowScope.ImageCropSaveButton(
    bitmap: MutableState<Bitmap?>,
    scope: CoroutineScope,
    context: Context,
    cropSize: Size,
    onCropped: (Uri) -> Unit,
    isSaving: MutableState<Boolean>,
    viewportSize: MutableState<IntSize>,
    userScale: MutableFloatState,
    offset: MutableState<Offset>,
    isLoading: MutableState<Boolean>,
) {
    // The handler is rebuilt only when these keys change; isSaving, viewport, scale and offset are
    // state holders read at click time, so they need no key.
    val onSaveClick = remember(bitmap, scope, context, cropSize, onCropped) {
        {
            // Ignore clicks while no bitmap is loaded or a save is already running
            val currentBitmap = bitmap.value ?: Unit
            if (currentBitmap is Bitmap && !isSaving.value) {
                scope.launch {
                    cropAndDeliver(context, currentBitmap, cropSize, viewportSize, userScale, offset, isSaving, onCropped)
                }
            }
        }
    }
    // The button is enabled only after loading has finished, with no save running, a bitmap
    // present and a measured, non-zero viewport.
    Button(
        onClick = onSaveClick,
        enabled = !isLoading.value && !isSaving.value && bitmap.value != null && viewportSize.value != IntSize.Zero,
        colors = ButtonDefaults.buttonColors(
            containerColor = MaterialTheme.colorScheme.primary,
            contentColor = MaterialTheme.colorScheme.onPrimary,
            disabledContainerColor = MaterialTheme.colorScheme.primary.copy(alpha = 0.45f),
            disabledContentColor = MaterialTheme.colorScheme.onPrimary.copy(alpha = 0.8f),
        ),
    ) { ImageCropSaveContent(isSaving) }
}
