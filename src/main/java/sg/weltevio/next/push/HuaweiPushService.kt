/*
 * Handles Huawei push callbacks: each new token is passed to PushTokenUploader tagged as HUAWEI.
 */
package sg.weltevio.next.push

import android.util.Log
import com.huawei.hms.push.HmsMessageService
import com.huawei.hms.push.RemoteMessage

class HuaweiPushService : HmsMessageService() {
    override fun onNewToken(token: String) {
        Log.d("HuaweiPushService", "New token received")
        PushTokenUploader.onToken(this, PushBrand.HUAWEI, token)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        // Data messages are written to the debug log and not otherwise acted on.
        Log.d("HuaweiPushService", "Message received: ${message.data}")
    }
}
