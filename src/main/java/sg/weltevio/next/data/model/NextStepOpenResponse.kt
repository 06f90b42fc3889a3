/*
 * Response model with an error code and message, plus a nullable url.
 */
package sg.weltevio.next.data.model

data class NextStepOpenResponse(
    val error: Int,
    val msg: String,
    val url: String? = null
)
