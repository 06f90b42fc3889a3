/*
 * Raises the saving flag, crops and saves on a background dispatcher, lowers the flag, then passes
 * any resulting Uri to the callback.
 */
package sg.weltevio.next.ui.components

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.unit.IntSize
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun cropAndDeliver(
    context: Context,
    currentBitmap: Bitmap,
    cropSize: Size,
    viewportSize: MutableState<IntSize>,
    userScale: MutableFloatState,
    offset: MutableState<Offset>,
    isSaving: MutableState<Boolean>,
    onCropped: (Uri) -> Unit,
) {
    isSaving.value = true
    val uri = withContext(Dispatchers.Default) {
        // The state holders are read here, so the crop uses the viewport, scale and offset that
        // are current when saving starts.
        cropToUri(context, currentBitmap, viewportSize.value, cropSize, userScale.floatValue, offset.value)
    }
    isSaving.value = false
    // A null Uri skips the callback.
    uri?.let(onCropped)
}
