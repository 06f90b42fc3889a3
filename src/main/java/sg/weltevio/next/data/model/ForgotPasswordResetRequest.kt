/*
 * Request body sending phone, code and password to reset a forgotten password.
 */
package sg.weltevio.next.data.model

data class ForgotPasswordResetRequest(
    val phone: String,
    val code: String,
    val password: String
)
