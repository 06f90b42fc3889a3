package sg.weltevio.next.data.model

/** 这是什么：发送消息响应；message 为服务端消息实体，可为空。 */
data class SendMessageResponse(
    val error: Int,
    val msg: String,
    val message: MessageDto?
)
