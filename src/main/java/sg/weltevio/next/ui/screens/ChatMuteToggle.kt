/*
 * Flips a chat row's mute flag through updatePreferences; non-ChatItem rows throw
 * ClassCastException.
 */
package sg.weltevio.next.ui.screens

import android.content.Context
import sg.weltevio.next.data.repository.ChatRepository

internal suspend fun toggleChatMute(row: ChatListRow, repository: ChatRepository, context: Context): Boolean =
    updatePreferences(repository, context, (row as ChatListRow.ChatItem).chat, null, !row.chat.isMuted)
