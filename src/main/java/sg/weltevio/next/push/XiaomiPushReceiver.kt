/*
 * Handles Xiaomi push SDK callbacks: pass-through, arrival and click events are only logged, while
 * a successful register command hands its first command argument to PushTokenUploader as the
 * XIAOMI token. onCommandResult and onReceiveRegisterResult both forward such an ID, and
 * PushTokenUploader skips a repeat only while the first upload of it is still running.
 */
package sg.weltevio.next.push

import android.content.Context
import android.util.Log

import com.xiaomi.mipush.sdk.MiPushCommandMessage
import com.xiaomi.mipush.sdk.MiPushMessage
import com.xiaomi.mipush.sdk.PushMessageReceiver

class XiaomiPushReceiver : PushMessageReceiver() {
    override fun onReceivePassThroughMessage(
        context: Context,
        message: MiPushMessage
    ) {
        Log.d("XiaomiPushReceiver", "Pass-through message received")
    }

    override fun onNotificationMessageArrived(
        context: Context,
        message: MiPushMessage
    ) {
        Log.d("XiaomiPushReceiver", "Notification arrived")
    }

    override fun onNotificationMessageClicked(
        context: Context,
        message: MiPushMessage
    ) {
        Log.d("XiaomiPushReceiver", "Notification clicked")
    }

    override fun onCommandResult(
        context: Context,
        message: MiPushCommandMessage
    ) {
        // Result code 0 means success; other commands and failures are ignored here without
        // logging, unlike in onReceiveRegisterResult.
        if (message.command == "register" && message.resultCode == 0L) {
            // A null or empty argument list becomes an empty string, which the blank check then
            // drops.
            val regId = message.commandArguments?.firstOrNull().orEmpty()
            if (regId.isNotBlank()) {
                PushTokenUploader.onToken(context, PushBrand.XIAOMI, regId)
            }
        }
    }

    override fun onReceiveRegisterResult(
        context: Context,
        message: MiPushCommandMessage
    ) {
        if (message.command != "register") {
            return
        }
        if (message.resultCode != 0L) {
            Log.e(
                "XiaomiPushReceiver",
                "Register failed: code=${message.resultCode}"
            )
            return
        }
        val regId = message.commandArguments?.firstOrNull().orEmpty()
        if (regId.isBlank()) {
            Log.e("XiaomiPushReceiver", "Register success but token empty")
            return
        }
        Log.d("XiaomiPushReceiver", "RegId received")
        PushTokenUploader.onToken(context, PushBrand.XIAOMI, regId)
    }
}
