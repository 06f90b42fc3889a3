/*
 * Renders the last row of a lazy list, which fetches the next page of entries on demand. Two
 * caller-owned states choose among three views: an error message with a retry button, a spinner,
 * or a load-more button. Both buttons launch the loader held in currentLoadNextOwnDiaryPage in the
 * given scope. This item reads isLoadingMore but never sets it.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 加载更多条目，负责三种状态展示：
 * 正常态显示"加载更多"按钮；加载中显示进度；错误态显示错误信息。
 */
class LoadMoreItem(
    private val scope: CoroutineScope,
    private val currentLoadNextOwnDiaryPage: State<suspend () -> Unit>,
    private val loadMoreError: MutableState<String?>,
    private val isLoadingMore: MutableState<Boolean>,
) {
    /**
     * Declared as a LazyItemScope extension, so it can only be called from inside a lazy list item
     * block.
     */
    @Composable
    fun LazyItemScope.Content() {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            contentAlignment = Alignment.Center,
        ) {
            // Branch order matters: the error is checked before isLoadingMore, so when both are
            // set the error view wins over the spinner.
            when {
                loadMoreError.value != null -> {
                    // 错误态：展示错误信息和重试按钮
                    Column(
                        modifier = Modifier,
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        // The fallback text only shows if the state becomes null between the
                        // branch check and this read. Otherwise the stored message is shown.
                        Text(
                            text = loadMoreError.value ?: "加载失败",
                            fontSize = 12.sp,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                        // Clearing the error first takes the item out of the error view at once.
                        // The loader is read from the State at click time, so the latest lambda
                        // runs, not the one present at composition.
                        TextButton(onClick = {
                            loadMoreError.value = null
                            scope.launch { currentLoadNextOwnDiaryPage.value() }
                        }) {
                            Icon(Icons.Default.Refresh, contentDescription = "重试加载")
                            Spacer(modifier = Modifier.width(4.dp))
                            Text("重试")
                        }
                    }
                }

                // The load-more button is not drawn while this is true, so it can only be tapped
                // when idle.
                isLoadingMore.value -> {
                    // 加载中：展示进度条
                    CircularProgressIndicator(
                        modifier = Modifier.size(24.dp),
                        strokeWidth = 2.dp,
                    )
                }

                else -> {
                    // 正常态：展示"加载更多"按钮
                    TextButton(
                        onClick = {
                            scope.launch { currentLoadNextOwnDiaryPage.value() }
                        },
                    ) {
                        Text("加载更多")
                    }
                }
            }
        }
    }
}
