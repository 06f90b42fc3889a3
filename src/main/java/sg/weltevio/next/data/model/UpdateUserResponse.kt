/*
 * Reply to a user update: an integer error code and a message.
 */
package sg.weltevio.next.data.model

data class UpdateUserResponse(val error: Int, val msg: String)
