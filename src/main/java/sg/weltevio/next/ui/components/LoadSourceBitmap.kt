/*
 * Passes the source Uri to loadBitmapFromUri and returns its nullable Bitmap.
 */
package sg.weltevio.next.ui.components

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri

internal fun loadSourceBitmap(context: Context, sourceUri: Uri): Bitmap? {
    return loadBitmapFromUri(context, sourceUri)
}
