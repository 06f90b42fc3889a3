package sg.weltevio.next.data.model

/** 这是什么：消息搜索的命中结果（chat + message）。 */
data class SearchMessageResultDto(
    val chat: ChatDto,
    val message: MessageDto
)
