/*
 * Forwards each non-blank vivo registration ID to PushTokenUploader under the VIVO brand; blank
 * IDs are logged as errors and dropped.
 */
package sg.weltevio.next.push

import android.content.Context
import android.util.Log

import com.vivo.push.sdk.OpenClientPushMessageReceiver

class VivoPushReceiver : OpenClientPushMessageReceiver() {
    override fun onReceiveRegId(context: Context, regId: String) {
        if (regId.isBlank()) {
            Log.e("VivoPushReceiver", "Empty regId received")
            return
        }
        Log.d("VivoPushReceiver", "RegId received")
        PushTokenUploader.onToken(context, PushBrand.VIVO, regId)
    }
}
