/*
 * Pairs an event type string with its JSON payload as a plain data class.
 */
package sg.weltevio.next.data.repository

import com.google.gson.JsonObject

data class SSEEvent(val eventType: String, val data: JsonObject)
