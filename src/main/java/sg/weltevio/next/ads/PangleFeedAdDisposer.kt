/*
 * Releases a feed ad slot when its Compose effect is disposed. It first reports the slot as
 * neither ready nor touched and detaches the preloaded ad. It then parks the ad and its view in
 * PangleExpressAdKeepAlive, together with the current loaded and shown flags, or else destroys the
 * ad. Both slots are emptied at the end.
 */
package sg.weltevio.next.ads

import android.view.View
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import com.bytedance.sdk.openadsdk.TTNativeExpressAd

class PangleFeedAdDisposer(
    private val onDisplayReadyChange: (Boolean) -> Unit,
    private val onTouchActiveChange: (Boolean) -> Unit,
    private val requestId: String?,
    private val codeId: String?,
    private val preloadedFeedAd: MutableState<PangleFeedAdPreloader.PreloadedFeedAd?>,
    private val expressAd: MutableState<TTNativeExpressAd?>,
    private val adView: MutableState<View?>,
    private val dismissedByUser: MutableState<Boolean>,
    private val reportedLoaded: MutableState<Boolean>,
    private val reportedShown: MutableState<Boolean>,
) : DisposableEffectResult {

    override fun dispose() {
        onDisplayReadyChange(false)
        onTouchActiveChange(false)
        // The preloaded ad is detached and dropped in every case, whether the express ad is later
        // parked or destroyed.
        preloadedFeedAd.value?.clearCallbacks()
        preloadedFeedAd.value = null
        val ad = expressAd.value
        val view = adView.value
        // A rendered ad the user did not dismiss is parked for reuse; otherwise it is destroyed.
        if (!dismissedByUser.value && ad != null && view != null && !requestId.isNullOrBlank()) {
            PangleExpressAdKeepAlive.hold(
                requestId,
                codeId,
                ad,
                view,
                reportedLoaded.value,
                reportedShown.value,
            )
        } else {
            ad?.destroy()
        }
        // Both slots are cleared in either branch, so after parking, this slot no longer refers to
        // the ad or its view.
        expressAd.value = null
        adView.value = null
    }
}
