/*
 * Server reply to a moment read request, holding only an error code and message text.
 */
package sg.weltevio.next.data.model

data class MomentReadResponse(
    val error: Int,
    val msg: String
)
