/*
 * Removes the observer from the given lifecycle when the Compose effect is disposed, so it stops
 * getting events after the composable leaves.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

private class ObserverDisposable(
    private val processLifecycle: Lifecycle,
    private val observer: LifecycleEventObserver
) : DisposableEffectResult {
    override fun dispose() {
        processLifecycle.removeObserver(observer)
    }
}
