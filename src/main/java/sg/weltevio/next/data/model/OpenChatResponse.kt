/*
 * Reply to opening a chat: an error code, a message and a chat that may be null.
 */
package sg.weltevio.next.data.model

data class OpenChatResponse(val error: Int, val msg: String, val chat: ChatDto?)
