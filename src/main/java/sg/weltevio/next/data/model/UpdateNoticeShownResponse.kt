/*
 * Reply to the notice-shown report: an integer error code and a message.
 */
package sg.weltevio.next.data.model

data class UpdateNoticeShownResponse(val error: Int, val msg: String)
