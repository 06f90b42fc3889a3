package sg.weltevio.next.domain.model

data class MessageBootstrap(
    val latestWindow: MessageWindow,
    val unreadWindow: MessageWindow,
    val lastReadMessageOid: String?,
    val unreadCount: Int,
    val isBlocked: Boolean = false,
    val iBlocked: Boolean = false,
    val theyBlocked: Boolean = false
)
