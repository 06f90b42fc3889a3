/*
 * Gson-parsed reply holding only an error number and a message.
 */
package sg.weltevio.next.data.model

data class ChangePhoneSendCodeResponse(val error: Int, val msg: String)
