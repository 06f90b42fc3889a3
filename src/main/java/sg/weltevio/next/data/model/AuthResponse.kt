/*
 * Authentication reply: with no arguments it has error 0, an empty msg, and null token and user.
 */
package sg.weltevio.next.data.model

data class AuthResponse(
    val error: Int = 0,
    val msg: String = "",
    val token: String? = null,
    val user: UserDto? = null
)
