// Stand-in for Heytap / OPPO Push (com.heytap.msp.push), which no registry serves: only the members
// this app calls, plain behaviour.
package com.heytap.msp.push

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import com.heytap.msp.push.callback.ICallBackResultService
import com.heytap.msp.push.mode.DataMessage
import java.util.UUID

/**
 * init must come first (isSupportPush is false before it). register reports onRegister(0, regId,
 * package, null) on the main thread, or onError when the app key or secret is blank. The regId is
 * generated once and kept in the app's SharedPreferences.
 */
object HeytapPushManager {
    private const val PREFS = "heytap_push_standin"
    private const val KEY_REG_ID = "reg_id"
    private const val ERROR_INVALID_APP_KEY = -2

    private val mainHandler = Handler(Looper.getMainLooper())
    @Volatile private var initialized = false

    @JvmStatic
    fun init(context: Context, needLog: Boolean) {
        initialized = true
    }

    @JvmStatic
    fun isSupportPush(context: Context): Boolean = initialized

    @JvmStatic
    fun register(context: Context, appKey: String, appSecret: String, callback: ICallBackResultService) {
        val appContext = context.applicationContext ?: context
        mainHandler.post {
            if (appKey.isBlank() || appSecret.isBlank()) {
                callback.onError(ERROR_INVALID_APP_KEY, "app key or secret is empty", appContext.packageName, null)
            } else {
                callback.onRegister(0, regId(appContext), appContext.packageName, null)
            }
        }
    }

    /**
     * A test's call plays the push server: [message] reaches the app's DataMessageCallbackService
     * (processMessage) through the service action the system's push service starts it with.
     */
    @JvmStatic
    fun deliverMessage(context: Context, message: DataMessage) {
        context.startService(
            Intent("com.heytap.mcs.action.RECEIVE_MCS_MESSAGE").setPackage(context.packageName)
                .putExtra("messageID", message.messageId)
                .putExtra("title", message.title)
                .putExtra("content", message.content)
        )
    }

    private fun regId(context: Context): String = synchronized(this) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        prefs.getString(KEY_REG_ID, null) ?: "oppo-${UUID.randomUUID()}".also {
            prefs.edit().putString(KEY_REG_ID, it).apply()
        }
    }
}
