/*
 * Wraps renderXhsCoverBitmap in a suspending function object that takes a CoroutineScope and
 * returns the rendered Bitmap or null.
 */
package sg.weltevio.next.ui.screens

import android.content.Context
import android.graphics.Bitmap

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

import sg.weltevio.next.ui.components.XhsCoverTemplate
import sg.weltevio.next.ui.components.renderXhsCoverBitmap

// Renders the current cover text with the given template; any failure yields null.
private class CoverBitmapRenderer(
    private val context: Context,
    private val template: XhsCoverTemplate,
    private val coverText: MutableState<String>,
) : suspend (CoroutineScope) -> Bitmap? {
    /**
     * coverText.value is read on each call, not at construction, so edits made after this object
     * is built show up in the next render.
     */
    override suspend fun invoke(scope: CoroutineScope): Bitmap? =
        runCatching {
            renderXhsCoverBitmap(
                context,
                coverText.value,
                template,
                150,
            )
        }.getOrNull()
}
