package sg.weltevio.next.ads

import android.content.Context
import android.view.MotionEvent
import android.widget.FrameLayout

/**
 * Tracks native Pangle express ad touches before the ad SDK handles the touch stream.
 */
private class TouchTrackingFrameLayout(
	context: Context,
	private val onTouchActiveChange: (Boolean) -> Unit,
) : FrameLayout(context) {
	override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
		// Only UP and CANCEL end a touch; DOWN, MOVE and secondary-pointer events all count as
		// active.
		val touchActive = ev.actionMasked != MotionEvent.ACTION_UP &&
			ev.actionMasked != MotionEvent.ACTION_CANCEL
		// Stops the parent from intercepting while a touch is active, so the gesture reaches the
		// ad view.
		parent?.requestDisallowInterceptTouchEvent(touchActive)
		onTouchActiveChange(touchActive)
		return super.dispatchTouchEvent(ev)
	}
}
