/*
 * Receives data messages through the compatible callback service and logs them. It handles no
 * tokens.
 */
package sg.weltevio.next.push

import android.content.Context
import android.util.Log
import com.heytap.msp.push.mode.DataMessage
import com.heytap.msp.push.service.CompatibleDataMessageCallbackService

class OppoPushCompatService : CompatibleDataMessageCallbackService() {
    override fun processMessage(context: Context, message: DataMessage) {
        Log.d("OppoPushCompatService", "Message received: $message")
    }
}
