/*
 * Receives data messages through the callback service and logs them. It does no token handling.
 */
package sg.weltevio.next.push

import android.content.Context
import android.util.Log
import com.heytap.msp.push.mode.DataMessage
import com.heytap.msp.push.service.DataMessageCallbackService

class OppoPushService : DataMessageCallbackService() {
    override fun processMessage(context: Context, message: DataMessage) {
        Log.d("OppoPushService", "Message received: $message")
    }
}
