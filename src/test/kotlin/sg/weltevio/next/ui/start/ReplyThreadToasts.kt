package sg.weltevio.next.ui.start

import android.os.Looper
import android.widget.Toast
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowToast

/**
 * Toasts shown where the compose test rule resumes a screen's coroutine on the thread that answered
 * its request (a device resumes it on the main thread) take the main looper, as they would there.
 */
@Implements(Toast::class)
class ReplyThreadToasts : ShadowToast() {
    @Implementation
    protected fun getLooper(looper: Looper?): Looper = looper ?: Looper.myLooper() ?: Looper.getMainLooper()
}
