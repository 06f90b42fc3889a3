/*
 * Gson-mapped reply to a discard request: error and msg are required, discarded reads false when
 * absent, and the draft, message and suggested questions stay null unless sent.
 */
package sg.weltevio.next.data.model

import com.google.gson.annotations.SerializedName

data class FeedbackDiscardResponse(
    val error: Int,
    val msg: String,
    val discarded: Boolean = false,
    @SerializedName("draft_oid") val draftOid: String? = null,
    val draft: FeedbackDraftDto? = null,
    val message: MessageDto? = null,
    @SerializedName("suggested_questions") val suggestedQuestions: List<ProductAssistantSuggestedQuestionDto>? = null,
)
