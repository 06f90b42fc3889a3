/*
 * Snapshot of a single message with optional text, preview and payload, marked visible by default.
 */
package sg.weltevio.next.domain.model

import java.util.Date

data class ChatMessage(
    val oid: String,
    val type: String,
    val preview: String?,
    val createdAt: Date,
    val userOid: String,
    val text: String?,
    val payload: Map<String, Any>?,
    val status: String = "visible"
)
