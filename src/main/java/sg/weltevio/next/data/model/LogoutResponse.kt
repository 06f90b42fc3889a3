/*
 * Logout reply carrying only the error code and message.
 */
package sg.weltevio.next.data.model

data class LogoutResponse(
    val error: Int,
    val msg: String
)
