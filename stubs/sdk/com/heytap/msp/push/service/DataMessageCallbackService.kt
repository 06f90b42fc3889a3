// Stand-in for Heytap / OPPO Push services (com.heytap.msp.push.service), which no registry serves:
// only the members this app calls, plain behaviour.
package com.heytap.msp.push.service

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import com.heytap.msp.push.mode.DataMessage

/**
 * Base of the app's data-message service: a start intent carrying "messageID", "title" or "content"
 * extras becomes a DataMessage passed to processMessage.
 */
open class DataMessageCallbackService : Service() {
    open fun processMessage(context: Context, message: DataMessage) {}

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent != null && (intent.hasExtra("messageID") || intent.hasExtra("content") || intent.hasExtra("title"))) {
            processMessage(
                this,
                DataMessage(intent.getStringExtra("messageID"), intent.getStringExtra("title"), intent.getStringExtra("content")),
            )
        }
        stopSelf(startId)
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null
}

/** The same service for the older (ColorOS) message action. */
open class CompatibleDataMessageCallbackService : DataMessageCallbackService()
