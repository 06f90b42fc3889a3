/*
 * Gson-mapped reply that carries only a numeric error code and a message.
 */
package sg.weltevio.next.data.model

data class ReadChatResponse(
    val error: Int,
    val msg: String
)
