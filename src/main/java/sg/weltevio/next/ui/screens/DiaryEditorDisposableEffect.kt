/*
 * Ends a Compose disposable effect: detaches a lifecycle observer, then runs the latest stored
 * save callback.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class DiaryEditorDisposableEffect(
    private val lifecycleOwner: androidx.lifecycle.LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val latestSaveDraft: State<() -> Unit>,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
        // Read at disposal, so the newest save lambda runs, not one captured earlier.
        latestSaveDraft.value.invoke()
    }
}
