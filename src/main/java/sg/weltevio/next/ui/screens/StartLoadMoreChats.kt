/*
 * Passes every argument unchanged to loadMoreChats, so the unreadOnly and litOnlyMode flags and
 * the three shared states reach it as the footer supplied them. It does not suspend; the caller's
 * scope goes along with them.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import sg.weltevio.next.data.repository.ChatRepository
import sg.weltevio.next.domain.model.Chat

internal fun startLoadMoreChats(
    scope: CoroutineScope,
    isListLoadingMore: MutableState<Boolean>,
    hasMoreChats: MutableState<Boolean>,
    visibleChats: List<Chat>,
    repository: ChatRepository,
    unreadOnly: Boolean,
    litOnlyMode: Boolean,
    activeListLoadCount: MutableIntState
) {
    loadMoreChats(scope, isListLoadingMore, hasMoreChats, visibleChats, repository, unreadOnly, litOnlyMode, activeListLoadCount)
}
