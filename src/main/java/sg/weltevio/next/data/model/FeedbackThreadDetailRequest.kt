/*
 * Request body for one thread by ticket_oid, plus an optional before value.
 */
package sg.weltevio.next.data.model

import com.google.gson.annotations.SerializedName

data class FeedbackThreadDetailRequest(
    @SerializedName("ticket_oid") val ticketOid: String,
    val before: String? = null
)
