// Stand-in for Heytap / OPPO Push messages (com.heytap.msp.push.mode), which no registry serves:
// only the members this app calls, plain behaviour.
package com.heytap.msp.push.mode

data class DataMessage(
    val messageId: String? = null,
    val title: String? = null,
    val content: String? = null,
)
