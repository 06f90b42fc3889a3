/*
 * An error code and msg text, plus optional helpfulness and message payloads.
 */
package sg.weltevio.next.data.model

data class FeedbackHelpfulnessResponse(
    val error: Int,
    val msg: String,
    val helpfulness: FeedbackHelpfulnessDto? = null,
    val message: MessageDto? = null,
)
