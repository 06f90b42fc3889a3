/*
 * Receives the Pangle express ad load result and routes it. A load error or an empty ad list is
 * reported through onFailed, and then the loading flag is cleared. Otherwise the first ad goes to
 * renderLoadedAd together with the caller's Compose state holders and callbacks. The listener
 * keeps no state of its own, and every flag and ad slot it touches belongs to the caller.
 */
package sg.weltevio.next.ads

import android.util.Log
import android.view.View
import androidx.compose.runtime.MutableState
import com.bytedance.sdk.openadsdk.TTAdNative
import com.bytedance.sdk.openadsdk.TTNativeExpressAd
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class PangleExpressFeedAdListener internal constructor(
    private val adType: String,
    private val onFailed: (Int?, String?) -> Unit,
    private val scope: CoroutineScope,
    private val isLoading: MutableState<Boolean>,
    private val isBanner: Boolean,
    private val dismissedByUser: MutableState<Boolean>,
    private val expressAd: MutableState<TTNativeExpressAd?>,
    private val onClicked: () -> Unit,
    private val onShown: () -> Unit,
    private val reportedShown: MutableState<Boolean>,
    private val onDisplayReadyChange: (Boolean) -> Unit,
    private val onTouchActiveChange: (Boolean) -> Unit,
    private val requestId: String,
    private val onDismiss: () -> Unit,
    private val preloadedFeedAd: MutableState<PangleFeedAdPreloader.PreloadedFeedAd?>,
    private val adView: MutableState<View?>,
    private val onLoaded: () -> Unit,
    private val reportedLoaded: MutableState<Boolean>,
) : TTAdNative.NativeExpressAdListener {

    /**
     * onFailed runs on whichever thread the SDK calls back on, before the loading flag is cleared.
     */
    override fun onError(code: Int, message: String?) {
        Log.w("PangleExpressFeedAd", "load express ad error: adType=$adType code=$code msg=$message")
        onFailed(code, message)
        // isLoading is Compose state, so it is written on the main dispatcher. Immediate dispatch
        // runs the write in place when the callback is already on main, and posts it otherwise.
        scope.launch(Dispatchers.Main.immediate) {
            isLoading.value = false
        }
    }

    override fun onNativeExpressAdLoad(ads: MutableList<TTNativeExpressAd>?) {
        // A null list and an empty list both take the failure path. When several ads arrive, only
        // the first is used and the rest are neither rendered nor destroyed here.
        val firstAd = ads?.firstOrNull()
        if (firstAd == null) {
            Log.w("PangleExpressFeedAd", "load express ad returned empty list: adType=$adType")
            onFailed(null, "load express ad returned empty list")
            scope.launch(Dispatchers.Main.immediate) { isLoading.value = false }
            return
        }
        if (isBanner) {
            // Banner ads rotate every 30,000 ms, which is 30 seconds. Non-banner ads are left
            // unchanged.
            firstAd.setSlideIntervalTime(30_000)
        }
        renderLoadedAd(
            scope = scope,
            dismissedByUser = dismissedByUser,
            expressAd = expressAd,
            onClicked = onClicked,
            onShown = onShown,
            reportedShown = reportedShown,
            onDisplayReadyChange = onDisplayReadyChange,
            onTouchActiveChange = onTouchActiveChange,
            requestId = requestId,
            onDismiss = onDismiss,
            isLoading = isLoading,
            preloadedFeedAd = preloadedFeedAd,
            adView = adView,
            onFailed = onFailed,
            onLoaded = onLoaded,
            reportedLoaded = reportedLoaded,
            ad = firstAd,
        )
    }
}
