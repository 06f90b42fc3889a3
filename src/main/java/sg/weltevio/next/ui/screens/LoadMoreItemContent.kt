/*
 * Renders the footer item of a lazy list: a small spinner while the next page loads, or, when
 * loadMoreError holds a message, that message with a retry button. Retry clears the error, which
 * switches the item back to the spinner, and then launches the current page loader in the given
 * coroutine scope.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CircularProgressIndicator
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
 * 加载更多项内容
 */
@Composable
private fun LazyItemScope.LoadMoreItemContent(
    loadMoreError: MutableState<String?>,
    scope: CoroutineScope,
    currentLoadNextOwnDiaryPage: State<suspend () -> Unit>
) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(16.dp),
        contentAlignment = Alignment.Center
    ) {
        // A non-null error selects the error column. A null error falls through to the spinner
        // built in run.
        loadMoreError.value?.let {
            Column(
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Top
            ) {
                Text(
                    text = loadMoreError.value ?: "加载失败",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 12.sp
                )
                // Clearing the error before launching makes the next recomposition show the
                // spinner while the loader runs.
                TextButton(onClick = {
                    loadMoreError.value = null
                    scope.launch {
                        // Reading .value at click time calls whichever loader the State holds at
                        // that moment, not one captured when the item was composed.
                        currentLoadNextOwnDiaryPage.value.invoke()
                    }
                }) {
                    Text("重试")
                }
            }
        } ?: run {
            CircularProgressIndicator(
                modifier = Modifier.size(24.dp),
                strokeWidth = 2.dp
            )
        }
    }
}
