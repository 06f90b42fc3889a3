/*
 * Handles Honor push callbacks: each new token is passed to PushTokenUploader tagged as HONOR.
 */
package sg.weltevio.next.push

import android.util.Log
import com.hihonor.push.sdk.HonorMessageService
import com.hihonor.push.sdk.HonorPushDataMsg

class HonorPushService : HonorMessageService() {
    override fun onNewToken(token: String) {
        Log.d("HonorPushService", "New token received")
        PushTokenUploader.onToken(this, PushBrand.HONOR, token)
    }

    override fun onMessageReceived(message: HonorPushDataMsg) {
        // Data messages are written to the debug log and not otherwise acted on.
        Log.d("HonorPushService", "Message received: ${message.data}")
    }
}
