// Stand-in for Xiaomi Push (com.xiaomi.mipush.sdk), which no registry serves: only the members this
// app calls, plain behaviour.
package com.xiaomi.mipush.sdk

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import java.util.UUID

/** Intent action of the app's PushMessageReceiver in the manifest. */
private const val ACTION_RECEIVE_MESSAGE = "com.xiaomi.mipush.RECEIVE_MESSAGE"
private const val EXTRA_KIND = "kind"
private const val EXTRA_COMMAND = "command"
private const val EXTRA_RESULT_CODE = "result_code"
private const val EXTRA_ARGUMENTS = "command_arguments"
private const val EXTRA_REASON = "reason"
private const val EXTRA_MESSAGE_ID = "message_id"
private const val EXTRA_CONTENT = "content"
private const val KIND_COMMAND = "command"
private const val KIND_PASS_THROUGH = "pass_through"
private const val KIND_ARRIVED = "arrived"
private const val KIND_CLICKED = "clicked"

class MiPushCommandMessage(
    val command: String?,
    val resultCode: Long,
    val commandArguments: List<String>?,
    val reason: String?,
)

class MiPushMessage(val messageId: String?, val content: String?)

/**
 * registerPush returns at once; registration completes afterwards on the main thread: the regId
 * (generated once, kept in the app's SharedPreferences) is stored and a "register" command result
 * (code 0, the regId as first argument) is broadcast to the app's PushMessageReceiver. Until then
 * getRegId returns null, as on a first run.
 */
object MiPushClient {
    const val COMMAND_REGISTER = "register"
    private const val PREFS = "xiaomi_push_standin"
    private const val KEY_REG_ID = "reg_id"
    private const val ERROR_INVALID_APP = 70000001L

    private val mainHandler = Handler(Looper.getMainLooper())

    @JvmStatic
    fun registerPush(context: Context, appId: String, appKey: String) {
        val appContext = context.applicationContext ?: context
        mainHandler.post {
            val intent = Intent(ACTION_RECEIVE_MESSAGE).setPackage(appContext.packageName)
                .putExtra(EXTRA_KIND, KIND_COMMAND)
                .putExtra(EXTRA_COMMAND, COMMAND_REGISTER)
            if (appId.isBlank() || appKey.isBlank()) {
                intent.putExtra(EXTRA_RESULT_CODE, ERROR_INVALID_APP).putExtra(EXTRA_REASON, "app id or key is empty")
            } else {
                val regId = getRegId(appContext) ?: "mi-${UUID.randomUUID()}".also {
                    prefs(appContext).edit().putString(KEY_REG_ID, it).apply()
                }
                intent.putExtra(EXTRA_RESULT_CODE, 0L).putStringArrayListExtra(EXTRA_ARGUMENTS, arrayListOf(regId))
            }
            appContext.sendBroadcast(intent)
        }
    }

    /** A test's call plays the push server: [message] reaches the app's PushMessageReceiver as a pass-through message. */
    @JvmStatic
    fun deliverMessage(context: Context, message: MiPushMessage) {
        context.sendBroadcast(
            Intent(ACTION_RECEIVE_MESSAGE).setPackage(context.packageName).putExtra(EXTRA_KIND, KIND_PASS_THROUGH)
                .putExtra(EXTRA_MESSAGE_ID, message.messageId).putExtra(EXTRA_CONTENT, message.content)
        )
    }

    @JvmStatic
    fun getRegId(context: Context): String? = prefs(context).getString(KEY_REG_ID, null)

    private fun prefs(context: Context) = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}

/**
 * Base of the app's Xiaomi receiver. A command broadcast calls onReceiveRegisterResult (for
 * "register") and then onCommandResult; message broadcasts call the matching message callback.
 */
abstract class PushMessageReceiver : BroadcastReceiver() {
    open fun onReceivePassThroughMessage(context: Context, message: MiPushMessage) {}
    open fun onNotificationMessageArrived(context: Context, message: MiPushMessage) {}
    open fun onNotificationMessageClicked(context: Context, message: MiPushMessage) {}
    open fun onCommandResult(context: Context, message: MiPushCommandMessage) {}
    open fun onReceiveRegisterResult(context: Context, message: MiPushCommandMessage) {}

    override fun onReceive(context: Context, intent: Intent) {
        when (intent.getStringExtra(EXTRA_KIND)) {
            KIND_COMMAND -> {
                val message = MiPushCommandMessage(
                    intent.getStringExtra(EXTRA_COMMAND),
                    intent.getLongExtra(EXTRA_RESULT_CODE, -1L),
                    intent.getStringArrayListExtra(EXTRA_ARGUMENTS),
                    intent.getStringExtra(EXTRA_REASON),
                )
                if (message.command == MiPushClient.COMMAND_REGISTER) onReceiveRegisterResult(context, message)
                onCommandResult(context, message)
            }
            KIND_PASS_THROUGH -> onReceivePassThroughMessage(context, intent.toMessage())
            KIND_ARRIVED -> onNotificationMessageArrived(context, intent.toMessage())
            KIND_CLICKED -> onNotificationMessageClicked(context, intent.toMessage())
        }
    }

    private fun Intent.toMessage() = MiPushMessage(getStringExtra(EXTRA_MESSAGE_ID), getStringExtra(EXTRA_CONTENT))
}
