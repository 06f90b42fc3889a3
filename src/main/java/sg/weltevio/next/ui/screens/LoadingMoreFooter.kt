/*
 * Shows a centered spinner as the list's last item and, when it enters composition, starts loading
 * the next page of chats. The shared loading, has-more and active-load-count states, the visible
 * chats and both filter flags go unchanged to startLoadMoreChats, so the footer holds no state of
 * its own.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import sg.weltevio.next.data.repository.ChatRepository
import sg.weltevio.next.domain.model.Chat

@Composable
internal fun LazyItemScope.LoadingMoreFooter(
    scope: CoroutineScope,
    visibleChats: List<Chat>,
    repository: ChatRepository,
    unreadOnly: Boolean,
    litOnlyMode: Boolean,
    isListLoadingMore: MutableState<Boolean>,
    hasMoreChats: MutableState<Boolean>,
    activeListLoadCount: MutableIntState
) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(16.dp),
        contentAlignment = Alignment.Center
    ) {
        CircularProgressIndicator(modifier = Modifier.size(24.dp))
    }
    // Keyed on Unit, so the load starts once each time this footer enters composition; scrolling
    // it off and back launches it again.
    LaunchedEffect(Unit) {
        startLoadMoreChats(scope, isListLoadingMore, hasMoreChats, visibleChats, repository, unreadOnly, litOnlyMode, activeListLoadCount)
    }
}
