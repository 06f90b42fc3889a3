/*
 * Wraps a call to makeCover in a no-argument function object, so the coroutine scope, busy flag,
 * context, cover text and template state can be handed around as one () -> Unit callback.
 */
package sg.weltevio.next.ui.screens

import android.content.Context

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

import sg.weltevio.next.ui.components.XhsCoverTemplate

private class MakeAction(
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val context: Context,
    private val coverText: MutableState<String>,
    private val templateState: MutableState<XhsCoverTemplate>,
) : () -> Unit {
    override fun invoke() {
        // The MutableState holders themselves are passed, not their current values.
        makeCover(
            scope = scope,
            busy = busy,
            context = context,
            coverText = coverText,
            templateState = templateState,
        )
    }
}
