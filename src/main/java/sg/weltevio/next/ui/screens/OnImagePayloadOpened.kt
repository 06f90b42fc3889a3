/*
 * Callable object that forwards each image payload map, with its stored Context, to
 * ChatImageViewerActivity.open.
 */
package sg.weltevio.next.ui.screens

import android.content.Context

internal class OnImagePayloadOpened(
    private val context: Context,
) : (Map<String, Any>) -> Unit {
    override fun invoke(payload: Map<String, Any>) {
        ChatImageViewerActivity.open(context, payload)
    }
}
