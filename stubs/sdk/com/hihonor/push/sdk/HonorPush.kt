// Stand-in for Honor Push (com.hihonor.push.sdk), which no registry serves: only the members this
// app calls, plain behaviour.
package com.hihonor.push.sdk

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log
import java.util.UUID

/** Intent action the app's HonorMessageService answers to in the manifest. */
private const val MESSAGING_EVENT = "com.hihonor.push.action.MESSAGING_EVENT"
private const val EXTRA_TOKEN = "token"
private const val EXTRA_DATA = "message_data"

interface HonorPushCallback<T> {
    fun onSuccess(result: T)
    fun onFailure(code: Int, message: String)
}

class HonorPushDataMsg(val data: String?)

/**
 * init(context, autoInit = true) hands the token to the app's HonorMessageService (onNewToken);
 * getPushToken reports the same token to its callback on the main thread. The token is generated
 * once and kept in the app's SharedPreferences.
 */
class HonorPushClient private constructor() {
    @Volatile private var context: Context? = null
    private val mainHandler = Handler(Looper.getMainLooper())

    fun checkSupportHonorPush(context: Context): Boolean = true

    fun init(context: Context, isAutoInit: Boolean) {
        val appContext = context.applicationContext ?: context
        this.context = appContext
        if (isAutoInit) startMessagingService(appContext, Intent(MESSAGING_EVENT).putExtra(EXTRA_TOKEN, token(appContext)))
    }

    /** A test's call plays the push server: [data] reaches the app's HonorMessageService (onMessageReceived). */
    fun deliverMessage(context: Context, data: String) =
        startMessagingService(context, Intent(MESSAGING_EVENT).putExtra(EXTRA_DATA, data))

    private fun startMessagingService(context: Context, intent: Intent) {
        try {
            context.startService(intent.setPackage(context.packageName))
        } catch (e: RuntimeException) {
            Log.w("HonorPushClient", "could not start the messaging service: ${e.message}")
        }
    }

    fun getPushToken(callback: HonorPushCallback<String>) {
        val appContext = context
        mainHandler.post {
            if (appContext == null) {
                callback.onFailure(ERROR_NOT_INITIALIZED, "HonorPushClient.init has not been called")
            } else {
                callback.onSuccess(token(appContext))
            }
        }
    }

    private fun token(context: Context): String = synchronized(this) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        prefs.getString(KEY_TOKEN, null) ?: "honor-${UUID.randomUUID()}".also {
            prefs.edit().putString(KEY_TOKEN, it).apply()
        }
    }

    companion object {
        private const val PREFS = "honor_push_standin"
        private const val KEY_TOKEN = "token"
        private const val ERROR_NOT_INITIALIZED = 8002001
        private val instance = HonorPushClient()

        @JvmStatic
        fun getInstance(): HonorPushClient = instance
    }
}

/**
 * Base of the app's push service. A start intent with a "token" extra calls onNewToken; one with
 * "message_data" calls onMessageReceived.
 */
abstract class HonorMessageService : Service() {
    open fun onNewToken(token: String) {}

    open fun onMessageReceived(message: HonorPushDataMsg) {}

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        intent?.getStringExtra(EXTRA_TOKEN)?.let(::onNewToken)
        intent?.getStringExtra(EXTRA_DATA)?.let { onMessageReceived(HonorPushDataMsg(it)) }
        stopSelf(startId)
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null
}
