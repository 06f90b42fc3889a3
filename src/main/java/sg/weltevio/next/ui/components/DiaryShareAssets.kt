/*
 * Holds optional avatar, logo and image bitmaps, all defaulting to null or empty.
 */
package sg.weltevio.next.ui.components

import android.graphics.Bitmap

internal data class DiaryShareAssets(
    val avatar: Bitmap? = null,
    val images: List<Bitmap> = emptyList(),
    val brandLogo: Bitmap? = null,
)
