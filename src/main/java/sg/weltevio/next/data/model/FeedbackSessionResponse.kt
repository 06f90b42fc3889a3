/*
 * Response envelope for a feedback session that holds an error code, msg and optional
 * capabilities, chat, draft and suggested questions.
 */
package sg.weltevio.next.data.model

import com.google.gson.annotations.SerializedName

/**
 * Built in Kotlin without them, pendingTurns is an empty list but suggestedQuestions is null.
 */
data class FeedbackSessionResponse(
    val error: Int, val capabilities: FeedbackCapabilitiesDto? = null, val msg: String,
    val chat: ChatDto? = null, val draft: FeedbackDraftDto? = null,
    @SerializedName("pending_turns") val pendingTurns: List<FeedbackPendingTurnDto> = emptyList(),
    @SerializedName("suggested_questions") val suggestedQuestions: List<ProductAssistantSuggestedQuestionDto>? = null
)
