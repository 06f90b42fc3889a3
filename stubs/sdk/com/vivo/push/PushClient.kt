// Stand-in for vivo Push (com.vivo.push), which no registry serves: only the members this app
// calls, plain behaviour.
package com.vivo.push

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import com.vivo.push.listener.IPushQueryActionListener
import java.util.UUID

fun interface IPushActionListener {
    fun onStateChanged(state: Int)
}

class PushConfig private constructor(val isAgreePrivacyStatement: Boolean) {
    class Builder {
        private var agreePrivacyStatement = false

        fun agreePrivacyStatement(agree: Boolean) = apply { agreePrivacyStatement = agree }
        fun build() = PushConfig(agreePrivacyStatement)
    }
}

/**
 * turnOnPush reports state 0 once initialize was given a config that agrees to the privacy
 * statement (state 101 otherwise), and then broadcasts the regId to the app's
 * OpenClientPushMessageReceiver (onReceiveRegId). getRegId reports the regId after push was turned
 * on, onFail(20002) before. The regId is generated once and kept in the app's SharedPreferences.
 * Callbacks arrive on the main thread.
 */
class PushClient private constructor(private val context: Context) {
    private val mainHandler = Handler(Looper.getMainLooper())
    @Volatile private var config: PushConfig? = null
    @Volatile private var turnedOn = false

    fun initialize(config: PushConfig) {
        this.config = config
    }

    fun turnOnPush(listener: IPushActionListener) {
        mainHandler.post {
            if (config?.isAgreePrivacyStatement != true) {
                listener.onStateChanged(STATE_NOT_INITIALIZED)
                return@post
            }
            turnedOn = true
            listener.onStateChanged(0)
            context.sendBroadcast(
                Intent(ACTION_RECEIVE).setPackage(context.packageName).putExtra(EXTRA_REG_ID, regId())
            )
        }
    }

    fun getRegId(listener: IPushQueryActionListener) {
        mainHandler.post {
            if (turnedOn) listener.onSuccess(regId()) else listener.onFail(ERROR_NOT_TURNED_ON)
        }
    }

    private fun regId(): String = synchronized(this) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        prefs.getString(KEY_REG_ID, null) ?: "vivo-${UUID.randomUUID()}".also {
            prefs.edit().putString(KEY_REG_ID, it).apply()
        }
    }

    companion object {
        /** Intent action of the app's OpenClientPushMessageReceiver in the manifest. */
        internal const val ACTION_RECEIVE = "com.vivo.pushclient.action.RECEIVE"
        internal const val EXTRA_REG_ID = "reg_id"
        private const val PREFS = "vivo_push_standin"
        private const val KEY_REG_ID = "reg_id"
        private const val STATE_NOT_INITIALIZED = 101
        private const val ERROR_NOT_TURNED_ON = 20002

        @Volatile private var instance: PushClient? = null

        @JvmStatic
        fun getInstance(context: Context): PushClient =
            instance ?: synchronized(this) {
                instance ?: PushClient(context.applicationContext ?: context).also { instance = it }
            }
    }
}
