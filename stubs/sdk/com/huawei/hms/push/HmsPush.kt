// Stand-in for Huawei HMS Push (com.huawei.hms.push), which no registry serves: only the members
// this app calls, plain behaviour. Tokens come from com.huawei.hms.aaid.HmsInstanceId.
package com.huawei.hms.push

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import android.util.Log
import com.huawei.hms.aaid.HmsInstanceId

/** Intent action the app's HmsMessageService answers to in the manifest. */
internal const val MESSAGING_EVENT = "com.huawei.push.action.MESSAGING_EVENT"
internal const val EXTRA_TOKEN = "token"
internal const val EXTRA_DATA = "message_data"

class HmsMessaging private constructor(private val context: Context) {
    /**
     * Turning auto-init on hands the device's token to the app's HmsMessageService (onNewToken),
     * as a token refresh would.
     */
    var isAutoInitEnabled: Boolean = false
        set(value) {
            val turnedOn = value && !field
            field = value
            if (turnedOn) {
                val token = HmsInstanceId.getInstance(context).storedOrNewToken()
                startMessagingService(Intent(MESSAGING_EVENT).putExtra(EXTRA_TOKEN, token))
            }
        }

    /** A test's call plays the push server: [data] reaches the app's HmsMessageService (onMessageReceived). */
    fun deliverMessage(data: String) = startMessagingService(Intent(MESSAGING_EVENT).putExtra(EXTRA_DATA, data))

    private fun startMessagingService(intent: Intent) {
        try {
            context.startService(intent.setPackage(context.packageName))
        } catch (e: RuntimeException) {
            Log.w("HmsMessaging", "could not start the messaging service: ${e.message}")
        }
    }

    companion object {
        @Volatile private var instance: HmsMessaging? = null

        @JvmStatic
        fun getInstance(context: Context): HmsMessaging =
            instance ?: synchronized(this) {
                instance ?: HmsMessaging(context.applicationContext ?: context).also { instance = it }
            }
    }
}

class RemoteMessage(val data: String?)

/**
 * Base of the app's push service. A start intent with a "token" extra calls onNewToken; one with
 * "message_data" calls onMessageReceived.
 */
abstract class HmsMessageService : Service() {
    open fun onNewToken(token: String) {}

    open fun onMessageReceived(message: RemoteMessage) {}

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        intent?.getStringExtra(EXTRA_TOKEN)?.let(::onNewToken)
        intent?.getStringExtra(EXTRA_DATA)?.let { onMessageReceived(RemoteMessage(it)) }
        stopSelf(startId)
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null
}
