/*
 * One message search hit with its peer and time; the chat defaults to null and isMine to false.
 */
package sg.weltevio.next.data.repository

import java.util.Date
import sg.weltevio.next.domain.model.Chat
import sg.weltevio.next.domain.model.ChatPeer

data class ChatSearchMessageMatch(
    val chatOid: String,
    val messageOid: String,
    val peerUser: ChatPeer,
    val text: String,
    val createdAt: Date,
    val chat: Chat? = null,
    val isMine: Boolean = false,
)
