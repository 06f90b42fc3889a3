/*
 * Reply to the send-code request, holding only an error code and a message.
 */
package sg.weltevio.next.data.model

data class ForgotPasswordSendCodeResponse(
    val error: Int,
    val msg: String
)
