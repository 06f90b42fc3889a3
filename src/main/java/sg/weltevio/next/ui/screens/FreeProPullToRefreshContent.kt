/*
 * Builds the scrollable reward screen body inside a Material 3 pull-to-refresh container. invoke
 * derives the refreshing flag from state and wraps onRefresh in a busy guard. It then lays out
 * four keyed list items: an introduction, the video step, the invitation step and the closing
 * notes. The step items receive the callbacks passed at construction, and the invitation button is
 * disabled while state.isBusy is true.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import sg.weltevio.next.ui.viewmodel.FreeProUiState

@OptIn(ExperimentalMaterial3Api::class)
internal class FreeProPullToRefreshContent(
    private val state: FreeProUiState,
    private val onRefresh: () -> Unit,
    private val palette: XhsPalette,
    private val onWatchVideo: () -> Unit,
    private val onClaimReward: () -> Unit,
    private val onInvite: () -> Unit
) {
    @Composable
    operator fun invoke(padding: PaddingValues) {
        // The pull indicator shows only for a reload: while status is still null, as on a first
        // load, isLoading alone leaves it hidden.
        val isRefreshing = state.isLoading && state.status != null
        // Pull gestures are ignored while busy. VideoRewardNote below receives the unwrapped
        // onRefresh instead of this guarded action.
        val onRefreshAction = {
            if (!state.isBusy) {
                onRefresh()
            }
        }
        // The scaffold padding is applied first and navigation-bar insets are added on top of it,
        // so the content clears both.
        PullToRefreshBox(
            isRefreshing = isRefreshing,
            onRefresh = onRefreshAction,
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .navigationBarsPadding()
        ) {
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(
                    start = 20.dp,
                    top = 6.dp,
                    end = 20.dp,
                    bottom = 28.dp
                )
            ) {
                // Stable string keys let the list keep each item's state and position across
                // recompositions.
                item(key = "introduction") { FreeProIntroduction(palette = palette) }
                item(key = "video") {
                    StepHeader(
                        "1",
                        "看视频",
                        palette = palette,
                        modifier = Modifier.padding(top = 24.dp, bottom = 4.dp)
                    )
                    VideoRewardNote(
                        state = state,
                        palette = palette,
                        onRefresh = onRefresh,
                        onWatchVideo = onWatchVideo,
                        onClaimReward = onClaimReward
                    )
                }
                item(key = "invitation") {
                    StepHeader(
                        "2",
                        "邀请朋友",
                        palette = palette,
                        modifier = Modifier.padding(top = 30.dp, bottom = 4.dp)
                    )
                    // Disabled while busy, matching the guard on pull-to-refresh above.
                    InvitationRewardNote(
                        enabled = !state.isBusy,
                        palette = palette,
                        onInvite = onInvite
                    )
                }
                item(key = "notes") {
                    FreeProRewardNotes(palette = palette, modifier = Modifier.padding(top = 30.dp))
                }
            }
        }
    }
}
