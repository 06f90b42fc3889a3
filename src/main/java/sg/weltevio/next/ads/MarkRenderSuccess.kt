/*
 * Stores the rendered view, ends loading, then reports display readiness.
 */
package sg.weltevio.next.ads

import android.view.View
import androidx.compose.runtime.MutableState

internal fun markRenderSuccess(
    view: View?,
    onDisplayReadyChange: (Boolean) -> Unit,
    adView: MutableState<View?>,
    isLoading: MutableState<Boolean>,
) {
    adView.value = view
    isLoading.value = false
    // A null view is stored as null and reports false, so readiness is true only when a view
    // exists.
    onDisplayReadyChange(view != null)
}
