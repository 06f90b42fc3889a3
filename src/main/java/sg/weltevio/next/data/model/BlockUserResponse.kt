/*
 * Reply to a block request: an error code and a msg, both non-null.
 */
package sg.weltevio.next.data.model

data class BlockUserResponse(val error: Int, val msg: String)
