/*
 * Reply to the password reset request, holding only an error code and a message.
 */
package sg.weltevio.next.data.model

data class ForgotPasswordResetResponse(
    val error: Int,
    val msg: String
)
