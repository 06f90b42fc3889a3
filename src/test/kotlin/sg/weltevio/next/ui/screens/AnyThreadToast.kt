package sg.weltevio.next.ui.screens

import android.os.Looper
import android.widget.Toast
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowToast

/**
 * Toasts made on any thread. Under the compose rule's default effect context a screen's coroutine
 * goes on, after a reply or a Room query, on the thread that answered (on a device, on the main
 * thread), and a toast there would find no looper.
 */
@Implements(Toast::class)
class AnyThreadToast : ShadowToast() {
    @Implementation
    protected fun getLooper(looper: Looper?): Looper = looper ?: Looper.myLooper() ?: Looper.getMainLooper()
}
