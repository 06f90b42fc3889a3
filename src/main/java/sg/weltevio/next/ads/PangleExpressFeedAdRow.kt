/*
 * Builds a row of three text buttons for the feed ad, each of which sets showWhyDialog to false.
 * Pro also opens ProActivity with the FEED_AD entry source, and Dismiss also forwards all the
 * shared ad state and callbacks to dismissByUser. The class implements a composable lambda, so an
 * instance can fill any @Composable () -> Unit slot while it keeps the MutableState holders it
 * writes to.
 */
package sg.weltevio.next.ads

import android.content.Context
import android.view.View
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import com.bytedance.sdk.openadsdk.TTNativeExpressAd
import sg.weltevio.next.data.model.MembershipEntrySource
import sg.weltevio.next.ui.screens.ProActivity

private class PangleExpressFeedAdRow(
	private val adView: MutableState<View?>,
	private val context: Context,
	private val dismissedByUser: MutableState<Boolean>,
	private val expressAd: MutableState<TTNativeExpressAd?>,
	private val isLoading: MutableState<Boolean>,
	private val onDismiss: () -> Unit,
	private val onDisplayReadyChange: (Boolean) -> Unit,
	private val onTouchActiveChange: (Boolean) -> Unit,
	private val preloadedFeedAd: MutableState<PangleFeedAdPreloader.PreloadedFeedAd?>,
	private val requestId: String,
	private val showWhyDialog: MutableState<Boolean>,
) : @Composable () -> Unit {
	@Composable
	override fun invoke() {
		Row(
			horizontalArrangement = Arrangement.spacedBy(4.dp),
			verticalAlignment = Alignment.CenterVertically
		) {
			TextButton(onClick = { openPro(context, showWhyDialog) }) {
				Text("Pro")
			}
			// The dialog flag is cleared before dismissByUser runs, so the dialog closes even
			// while the ad state is being torn down.
			TextButton(
				onClick = {
					showWhyDialog.value = false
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
			) {
				Text("Dismiss")
			}
			TextButton(
				onClick = {
					showWhyDialog.value = false
				}
			) {
				Text("Close")
			}
		}
	}

	/**
	 * This uses its own parameters rather than the same-named properties, which the call site
	 * passes in.
	 */
	private fun openPro(
		context: Context,
		showWhyDialog: MutableState<Boolean>
	) {
		showWhyDialog.value = false
		ProActivity.open(
			context,
			MembershipEntrySource.FEED_AD
		)
	}
}
