/*
 * Builds the onDispose callback for the moment detail screen. It reads State holders instead of
 * plain values, so disposal sees the latest moments, id sets and onRead lambda rather than those
 * captured when the effect started.
 */
package sg.weltevio.next.ui.screens

import android.view.Window
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import sg.weltevio.next.domain.model.Moment

/**
 * Restores the dialog's status bar colour and reports the non-promotional
 * moments that were viewed or liked while the screen was shown.
 */
internal fun DisposableEffectScope.momentDetailScreenDisposal(
    asDialog: Boolean,
    window: Window?,
    originalColor: Int?,
    currentMoments: State<List<Moment>>,
    viewedMomentOids: MutableState<Set<String>>,
    likedMomentOids: MutableState<Set<String>>,
    currentOnRead: State<(List<Moment>) -> Unit>,
): DisposableEffectResult = onDispose {
    // The status bar is reset only in dialog mode, and only if both the window and the saved
    // colour exist.
    if (asDialog) {
        if (window != null && originalColor != null) {
            window.statusBarColor = originalColor
        }
    }
    val readMoments = currentMoments.value.filter { moment ->
        !moment.isPromotional &&
            (viewedMomentOids.value.contains(moment.oid) || likedMomentOids.value.contains(moment.oid))
    }
    // onRead is never called with an empty list.
    if (readMoments.isNotEmpty()) {
        currentOnRead.value(readMoments)
    }
}
