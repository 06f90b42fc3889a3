package sg.weltevio.next.domain.model

data class MessageWindow(
    val anchorOid: String?,
    val hasMoreBefore: Boolean,
    val hasMoreAfter: Boolean,
    val messages: List<Message>
)
