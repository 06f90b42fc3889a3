/*
 * Applies pinch and drag gestures to a crop image view by updating the shared zoom and offset
 * states. Each gesture event computes a bounded scale first, then runs the panned offset through
 * clampOffset using that new scale, and writes both states together.
 */
package sg.weltevio.next.ui.components

import android.graphics.Bitmap
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.IntSize

suspend fun PointerInputScope.detectImageCropGestures(
    cropSize: Size,
    bitmap: Bitmap?,
    userScale: MutableFloatState,
    offset: MutableState<Offset>,
    viewportSize: MutableState<IntSize>
) {
    // With panZoomLock off, pan and zoom from one event are applied together; the centroid and
    // rotation arguments are ignored.
    detectTransformGestures(panZoomLock = false) { _, pan, zoom, _ ->
        if (cropSize.width <= 0f || cropSize.height <= 0f) return@detectTransformGestures
        // Zoom is kept between 1x and 4x
        val newScale = (userScale.floatValue * zoom).coerceIn(1f, 4f)
        // Clamps with newScale, not the old scale, so the offset limits match the scale stored
        // next. For example, scale 2 with zoom 3 gives 6, coerced to 4.
        val newOffset = clampOffset(offset.value + pan, bitmap, viewportSize.value, cropSize, newScale)
        userScale.floatValue = newScale
        offset.value = newOffset
    }
}
