/*
 * Renders a reward-history sheet body from a FreeProRewardHistoryState snapshot. It shows a fixed
 * title and subtitle, then exactly one of four views: a spinner while loading, an error message
 * with a retry pill, an empty-state note, or a scrollable list of orders. It holds no state of its
 * own, so each recomposition reflects the passed state, and retrying is left entirely to the
 * onRetry callback.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Holds the palette, the state to render and the retry callback; a new instance is needed for the
 * UI to show a different state, because all three are read-only.
 */
internal class FreeProRewardHistorySheetContent(
    private val palette: XhsPalette,
    private val state: FreeProRewardHistoryState,
    private val onRetry: () -> Unit,
) {
    /**
     * Declared as a ColumnScope extension, so it can only be called from inside a Column-like
     * scope, such as a sheet's content lambda.
     */
    @Composable
    fun ColumnScope.Content() {
        // The bottom padding of 28dp is larger than the side padding, leaving room below the last
        // item.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 20.dp, end = 20.dp, bottom = 28.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The title text and the subtitle below it stay visible in every branch of the when
            // below.
            Text(
                text = "领取记录",
                color = palette.ink,
                fontSize = 22.sp,
                fontFamily = StickerFont,
            )
            Spacer(Modifier.height(2.dp))
            Text(
                text = "看视频兑换和邀请好友获得的 Pro",
                color = palette.inkSoft,
                fontSize = 13.sp,
                fontFamily = HandFont,
            )
            Spacer(Modifier.height(10.dp))

            // Branch order sets priority: isLoading wins over errorMessage, and errorMessage wins
            // over orders. For example, isLoading true with a non-null errorMessage still shows
            // only the spinner.
            when {
                state.isLoading -> {
                    // A fixed 160dp height keeps the sheet from collapsing to the size of the 24dp
                    // spinner while loading.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(160.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(24.dp),
                            strokeWidth = 2.dp,
                            color = palette.inkSoft,
                        )
                    }
                }

                // Any non-null errorMessage is shown as given, even when orders is not empty.
                state.errorMessage != null -> {
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(vertical = 36.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        Text(
                            text = state.errorMessage,
                            color = palette.inkSoft,
                            fontSize = 13.sp,
                            fontFamily = HandFont,
                            textAlign = TextAlign.Center,
                        )
                        // The pill only invokes onRetry; clearing the error and showing loading
                        // depends on the caller updating state.
                        Pill(
                            text = "重试",
                            palette = palette,
                            icon = Icons.Default.Refresh,
                            primary = true,
                            onClick = onRetry,
                        )
                    }
                }

                // Reached only when not loading and there is no error, so an empty list here means
                // there really are no records yet.
                state.orders.isEmpty() -> {
                    Text(
                        text = "还没有领取记录。看完视频领取或邀请好友注册后，会显示在这里。",
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 12.dp, vertical = 44.dp),
                        color = palette.inkSoft,
                        fontSize = 13.sp,
                        fontFamily = HandFont,
                        textAlign = TextAlign.Center,
                        lineHeight = 20.sp,
                    )
                }

                else -> {
                    // heightIn(max = 460.dp) gives the lazy list a bounded height, so a long
                    // history scrolls inside the sheet, while a short one shrinks to fit its rows.
                    LazyColumn(
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(max = 460.dp),
                    ) {
                        // Keys must be unique within the list; the order oid is.
                        items(
                            items = state.orders,
                            key = { order -> order.oid },
                        ) { order ->
                            FreeProRewardHistoryRow(order, palette)
                        }
                    }
                }
            }
        }
    }
}
