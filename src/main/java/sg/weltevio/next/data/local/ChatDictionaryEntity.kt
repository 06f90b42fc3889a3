/*
 * Room row pairing an owner's chat with its peer and optional last message, which are the types
 * ChatConverters turns into JSON text.
 */
package sg.weltevio.next.data.local

import androidx.room.Entity
import sg.weltevio.next.domain.model.ChatMessage
import sg.weltevio.next.domain.model.ChatPeer

@Entity(
    tableName = "chat_dictionaries",
    primaryKeys = ["ownerId", "chatOid"]
)
data class ChatDictionaryEntity(
    val ownerId: String,
    val chatOid: String,
    val peerUser: ChatPeer,
    val lastMessage: ChatMessage?
)
