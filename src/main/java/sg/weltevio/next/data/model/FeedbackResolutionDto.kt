/*
 * Holds one recorded feedback resolution as Gson reads it from JSON, linking an event and its
 * audit event to a ticket and that ticket's status.
 */
package sg.weltevio.next.data.model

import com.google.gson.annotations.SerializedName

/**
 * The properties value and comment carry no SerializedName, so their JSON keys match the property
 * names exactly.
 */
data class FeedbackResolutionDto(
    @SerializedName("event_oid") val eventOid: String, @SerializedName("audit_event_oid") val auditEventOid: String,
    @SerializedName("ticket_oid") val ticketOid: String, val value: String, val comment: String,
    @SerializedName("recorded_at") val recordedAt: Long, @SerializedName("ticket_status") val ticketStatus: String,
    @SerializedName("ticket_status_label") val ticketStatusLabel: String
)
