/*
 * Reply to deleting a background, holding an integer error code and a message.
 */
package sg.weltevio.next.data.model

data class DeleteBackgroundResponse(
    val error: Int,
    val msg: String
)
