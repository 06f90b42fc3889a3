/*
 * Reply to an unblock request: an integer error code and a message.
 */
package sg.weltevio.next.data.model

data class UnblockUserResponse(val error: Int, val msg: String)
