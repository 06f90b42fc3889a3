/*
 * Forwards the viewport size, crop size, scale and offset unchanged to cropAndSaveBitmap and
 * returns its nullable Uri as the crop result.
 */
package sg.weltevio.next.ui.components

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.unit.IntSize

internal fun cropToUri(
    context: Context,
    currentBitmap: Bitmap,
    viewportSize: IntSize,
    cropSize: Size,
    userScale: Float,
    offset: Offset,
): Uri? {
    return cropAndSaveBitmap(context, currentBitmap, viewportSize, cropSize, userScale, offset)
}
