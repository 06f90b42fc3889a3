package sg.weltevio.next.ui.screens

import android.content.Context
import android.os.Looper
import android.widget.Toast
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowToast

/**
 * Robolectric's toast, which a coroutine may also build on the thread of the reply it resumed on
 * (the compose rule resumes effects there, where a device resumes them on its main thread). The
 * constructor's looper lookup, which such a thread fails, is left out as ShadowToast leaves out
 * the other constructor's.
 */
@Implements(Toast::class)
class ToastOnAnyThread : ShadowToast() {
    @Implementation
    @Suppress("UNUSED_PARAMETER", "FunctionName")
    protected fun __constructor__(context: Context, looper: Looper?) = Unit
}
