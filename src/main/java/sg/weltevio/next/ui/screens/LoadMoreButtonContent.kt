/*
 * Renders a centred column inside a lazy list item whose content depends on loadMoreErrorState. A
 * null error shows the fixed placeholder text alone, while any non-null message shows that message
 * plus a retry button. Retry launches RefreshOwnDiariesLambda in the supplied scope. That lambda
 * clears the error, raises the refreshing flag around the repository call, and sets the retry
 * flag, so the next recomposition shows either the placeholder or the new error.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import sg.weltevio.next.data.repository.DiaryRepository
import sg.weltevio.next.ui.theme.wqyMicrohei

// Empty-list item: shows the load error (or the empty hint) and a retry button when loading failed.
internal class LoadMoreButtonContent(
    private val scope: CoroutineScope,
    private val diaryRepository: DiaryRepository,
    private val loadMoreErrorState: MutableState<String?>,
    private val isPaginationRefreshingState: MutableState<Boolean>,
    private val paginationRetryNeedsRefreshState: MutableState<Boolean>
) {
    /**
     * Reads loadMoreErrorState during composition, so Compose recomposes this item whenever the
     * error changes.
     */
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 32.dp, vertical = 48.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // An error message takes precedence over the placeholder text whenever one is set.
            Text(
                text = loadMoreErrorState.value ?: "还没有动态",
                color = MaterialTheme.colorScheme.onSurface,
                fontSize = 14.sp,
                fontWeight = FontWeight.Normal,
                fontFamily = wqyMicrohei
            )
            if (loadMoreErrorState.value != null) {
                // The click lambda is remembered with scope and repository as keys, so the same
                // instance is reused across recompositions until either key changes.
                TextButton(
                    onClick = remember(scope, diaryRepository) {
                        {
                            // The refresh suspends, so it runs as a coroutine in the caller's
                            // scope rather than inside the click callback.
                            scope.launch {
                                RefreshOwnDiariesLambda(
                                    diaryRepository = diaryRepository,
                                    loadMoreErrorState = loadMoreErrorState,
                                    isPaginationRefreshingState = isPaginationRefreshingState,
                                    paginationRetryNeedsRefreshState = paginationRetryNeedsRefreshState
                                ).invoke()
                            }
                        }
                    }
                ) {
                    Text("重试", fontFamily = wqyMicrohei)
                }
            }
        }
    }
}
