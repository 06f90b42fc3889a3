/*
 * Request body carrying only the phone number for the reset code step.
 */
package sg.weltevio.next.data.model

data class ForgotPasswordSendCodeRequest(
    val phone: String
)
