/*
 * Pairs an integer error code with a message string, and has no other fields.
 */
package sg.weltevio.next.data.model

data class AdEventResponse(
    val error: Int,
    val msg: String
)
