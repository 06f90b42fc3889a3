/*
 * Resets and dismisses the express feed ad's shared Compose state. One helper hands each state
 * holder and callback unchanged to dismissByUser, and two helpers clear the loading flag when a
 * load finishes or fails.
 */
package sg.weltevio.next.ads

import android.view.View
import androidx.compose.runtime.MutableState
import com.bytedance.sdk.openadsdk.TTNativeExpressAd

private fun dismissByUserInScope(
	adView: MutableState<View?>,
	dismissedByUser: MutableState<Boolean>,
	expressAd: MutableState<TTNativeExpressAd?>,
	isLoading: MutableState<Boolean>,
	onDismiss: () -> Unit,
	onDisplayReadyChange: (Boolean) -> Unit,
	onTouchActiveChange: (Boolean) -> Unit,
	preloadedFeedAd: MutableState<PangleFeedAdPreloader.PreloadedFeedAd?>,
	requestId: String,
) {
	// Arguments are passed by name, so their order here, unlike the parameter list, has no effect.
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

private fun clearLoadingOnLoad(isLoading: MutableState<Boolean>) {
	isLoading.value = false
}

/**
 * This is the same reset as on load, so a failed request also ends the loading state.
 */
private fun clearLoadingOnError(isLoading: MutableState<Boolean>) {
	isLoading.value = false
}
