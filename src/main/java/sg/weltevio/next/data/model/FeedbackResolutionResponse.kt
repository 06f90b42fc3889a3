/*
 * Response envelope that pairs an error code and msg with an optional resolution and message.
 */
package sg.weltevio.next.data.model

data class FeedbackResolutionResponse(
    val error: Int, val msg: String, val resolution: FeedbackResolutionDto? = null, val message: MessageDto? = null
)
