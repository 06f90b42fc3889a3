/*
 * Removes a global layout listener from the root view's ViewTreeObserver when the DisposableEffect
 * is disposed, so it stops firing.
 */
package sg.weltevio.next.ui.screens

import android.view.View
import android.view.ViewTreeObserver

import androidx.compose.runtime.DisposableEffectResult

private class GlobalLayoutListenerDisposable(
    private val rootView: View,
    private val listener: ViewTreeObserver.OnGlobalLayoutListener,
) : DisposableEffectResult {
    override fun dispose() {
        rootView.viewTreeObserver.removeOnGlobalLayoutListener(listener)
    }
}
