/*
 * Waits 250 ms, then asks the ad controller to show an interstitial on the hosting activity.
 */
package sg.weltevio.next.ui.components

import android.content.Context
import kotlinx.coroutines.delay
import sg.weltevio.next.ads.PangleInterstitialAdController

internal suspend fun showPullAdAfterDelay(context: Context) {
    delay(250)
    // If no activity is found, no ad is shown.
    val activity = context.findComponentActivity() ?: return
    PangleInterstitialAdController.tryShow(
        activity,
        shouldSuppressPullAds(context),
    )
}
