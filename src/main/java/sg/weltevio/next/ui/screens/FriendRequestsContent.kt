/*
 * Renders the friend-request screen body from Compose state owned by the caller: a skeleton during
 * the first load, an empty-state message, or a lazy list of request rows. Each row gets the same
 * scope, repository, callback and state holders, so it can change the list, the loading flag and
 * the remark target that this content reads.
 */
package sg.weltevio.next.ui.screens

import android.content.Context

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

import kotlinx.coroutines.CoroutineScope

import sg.weltevio.next.data.model.FriendRequestItem
import sg.weltevio.next.data.repository.FriendRepository
import sg.weltevio.next.ui.theme.wqyMicrohei

/**
 * Each MutableState is read during composition, so writes from the fetch collector or from rows
 * recompose this content.
 */
class FriendRequestsContent(
    private val scope: CoroutineScope,
    private val repository: FriendRepository,
    private val context: Context,
    private val onNavigateToUserProfile: (String) -> Unit,
    private val isLoading: MutableState<Boolean>,
    private val requests: MutableState<List<FriendRequestItem>>,
    private val remarkTarget: MutableState<FriendRequestItem?>
) {
    @Composable
    operator fun invoke(padding: PaddingValues) {
        Box(modifier = Modifier.padding(padding).fillMaxSize(), contentAlignment = Alignment.TopStart) {
            when {
                // The skeleton needs both a running load and no items. With isLoading true and 3
                // items, the list stays visible.
                isLoading.value && requests.value.isEmpty() -> PeopleListSkeleton(modifier = Modifier.fillMaxSize())
                // This branch is only reached with an empty list and loading finished.
                requests.value.isEmpty() -> {
                    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        Text("暂无新请求", color = Color.Gray, fontFamily = wqyMicrohei)
                    }
                }
                else -> {
                    // The list is read once, so the key lambda and each row index the same list in
                    // this composition.
                    val list = requests.value
                    LazyColumn(
                        modifier = Modifier.fillMaxSize(),
                        contentPadding = WindowInsets.navigationBars.asPaddingValues(),
                    ) {
                        // Rows are keyed by request oid, so row state follows its request when
                        // items are removed. A duplicate oid in the list makes LazyColumn throw.
                        items(
                            count = list.size,
                            key = { list[it].oid },
                            contentType = { "friend_request" },
                        ) { idx ->
                            FriendRequestItemContent(
                                items = list,
                                coroutineScope = scope,
                                repository = repository,
                                context = context,
                                onNavigateToUserProfile = onNavigateToUserProfile,
                                remarkTarget = remarkTarget,
                                isLoading = isLoading,
                                requests = requests
                            )(this, idx)
                        }
                    }
                }
            }
        }
    }
}
