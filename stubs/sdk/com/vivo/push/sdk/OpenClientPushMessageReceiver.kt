// Stand-in for vivo Push's receiver (com.vivo.push.sdk), which no registry serves: only the members
// this app calls, plain behaviour.
package com.vivo.push.sdk

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.vivo.push.PushClient

/** Base of the app's vivo receiver: a broadcast carrying a regId calls onReceiveRegId. */
abstract class OpenClientPushMessageReceiver : BroadcastReceiver() {
    open fun onReceiveRegId(context: Context, regId: String) {}

    override fun onReceive(context: Context, intent: Intent) {
        intent.getStringExtra(PushClient.EXTRA_REG_ID)?.let { onReceiveRegId(context, it) }
    }
}
