/*
 * Passes a user dismissal of a rendered ad to dismissByUser, forwarding every callback and state
 * holder unchanged. DismissHeldAd makes the same call with the same arguments, so both kinds of ad
 * end through one dismissal path.
 */
package sg.weltevio.next.ads

import android.view.View
import androidx.compose.runtime.MutableState
import com.bytedance.sdk.openadsdk.TTNativeExpressAd

internal fun dismissRenderedAd(
    onDisplayReadyChange: (Boolean) -> Unit,
    onTouchActiveChange: (Boolean) -> Unit,
    requestId: String,
    onDismiss: () -> Unit,
    dismissedByUser: MutableState<Boolean>,
    isLoading: MutableState<Boolean>,
    preloadedFeedAd: MutableState<PangleFeedAdPreloader.PreloadedFeedAd?>,
    expressAd: MutableState<TTNativeExpressAd?>,
    adView: MutableState<View?>,
) {
    // Arguments are passed by name, so the two Boolean callbacks cannot be swapped by a change in
    // parameter order.
    dismissByUser(
        onDisplayReadyChange = onDisplayReadyChange,
        onTouchActiveChange = onTouchActiveChange,
        requestId = requestId,
        onDismiss = onDismiss,
        dismissedByUser = dismissedByUser,
        isLoading = isLoading,
        preloadedFeedAd = preloadedFeedAd,
        expressAd = expressAd,
        adView = adView,
    )
}
