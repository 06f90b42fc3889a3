package sg.weltevio.next.ui.components

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Rect

// Reads the callback at dispose time so the latest one clears the guide bounds.
class MomentStackOnDispose(
    private val reportGuideBounds: State<(Rect?) -> Unit>
) : DisposableEffectResult {
    /**
     * Compose calls this when the effect leaves composition or restarts on new keys.
     */
    override fun dispose() = reportGuideBounds.value(null)
}
