/*
 * Disposing removes every view from the current ad container, if one is set, and clears the shared
 * splashAd state. This drops the reference that the load listener stored.
 */
package sg.weltevio.next.ads

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

import android.widget.FrameLayout

import com.bytedance.sdk.openadsdk.CSJSplashAd

internal class SplashAdDisposableEffect(
    private val adContainer: MutableState<FrameLayout?>,
    private val splashAd: MutableState<CSJSplashAd?>,
) : DisposableEffectResult {
    override fun dispose() {
        // When no container has been set, the ?. skips view removal, but the ad reference is still
        // cleared.
        getAdContainer()?.removeAllViews()
        setSplashAd(null)
    }

    private fun getAdContainer(): FrameLayout? = adContainer.value

    private fun setSplashAd(ad: CSJSplashAd?) {
        splashAd.value = ad
    }
}
