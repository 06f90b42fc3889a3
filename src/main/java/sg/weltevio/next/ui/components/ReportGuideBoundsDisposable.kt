/*
 * Disposal result for a Compose effect that reports null guide bounds through the latest callback
 * held in State.
 */
package sg.weltevio.next.ui.components

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State

private class ReportGuideBoundsDisposable(
    private val reportGuideBoundsDelegate: State<(FloatBounds?) -> Unit>,
) : DisposableEffectResult {
    override fun dispose() {
        reportGuideBoundsDelegate.value(null)
    }
}
