/*
 * Logout request body whose reason defaults to "manual" when none is given.
 */
package sg.weltevio.next.data.model

data class LogoutRequest(
    val reason: String = "manual"
)
