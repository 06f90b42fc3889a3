/*
 * One event for PullEventsBatchRequest. event_id, type, item_oid and client_ts are required, while
 * dwell, visible ratio, position and meta default to null.
 */
package sg.weltevio.next.data.model

import com.google.gson.annotations.SerializedName

data class PullEventItem(
    @SerializedName("event_id") val eventId: String,
    val type: String,
    @SerializedName("item_oid") val itemOid: String,
    @SerializedName("client_ts") val clientTs: Long,
    @SerializedName("dwell_ms") val dwellMs: Long? = null,
    @SerializedName("visible_ratio") val visibleRatio: Float? = null,
    val position: Int? = null,
    val meta: Map<String, Any>? = null
)
