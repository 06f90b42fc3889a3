/*
 * Feedback turn reply with an error code, a message, and an optional assistant_message and draft
 * that are null when absent.
 */
package sg.weltevio.next.data.model

import com.google.gson.annotations.SerializedName

data class FeedbackTurnResponse(
    val error: Int,
    val msg: String,

    @SerializedName("assistant_message")
    val assistantMessage: MessageDto? = null,

    val draft: FeedbackDraftDto? = null
)
