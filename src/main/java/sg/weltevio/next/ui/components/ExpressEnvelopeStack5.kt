package sg.weltevio.next.ui.components

import android.content.Context
import android.view.View
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionOnScreen
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import sg.weltevio.next.data.repository.DiaryRepository
import sg.weltevio.next.domain.model.Moment
import sg.weltevio.next.domain.model.MomentStatusItem

@Composable
private fun ExpressEnvelopeStackContent(
    sourceView: View,
    orderedKeys: List<String>,
    statusItems: List<MomentStatusItem>,
    groupedMoments: Map<String, List<Moment>>,
    statusByDiary: Map<String, MomentStatusItem>,
    contentPadding: PaddingValues,
    context: Context,
    scope: CoroutineScope,
    diaryRepository: DiaryRepository,
    guideDiaryOid: String?,
    onGuideBoundsChanged: (Rect?) -> Unit,
    onReEditRejectedDiary: (String, String) -> Unit,
) {
    // Result data or the extra may be missing; both give an empty list, so nothing is deleted but
    // the ad attempt still runs.
    val detailLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.StartActivityForResult(),
    ) { result ->
        val readMomentOids = result.data
            ?.getStringArrayListExtra(DiaryDetailActivity.EXTRA_READ_MOMENT_OIDS)
            .orEmpty()
        // Deletion and the ad attempt run in separate coroutines, so the ad delay never waits on
        // deletion.
        scope.launch { deleteMomentsLocally(readMomentOids, diaryRepository) }
        scope.launch { showPullAdAfterDelay(context) }
    }
    var clearingState by remember { mutableStateOf<EnvelopeClearState?>(null) }
    // Holds one open request at a time, shared by every row.
    var activeOpenRequest by remember { mutableStateOf<Pair<String, EnvelopeOpenRequest>?>(null) }
    // Stack position on the screen, used to place the clear overlay.
    var stackOrigin by remember { mutableStateOf(Offset.Zero) }
    var guideViewportBounds by remember { mutableStateOf<Rect?>(null) }
    BoxWithConstraints(
        modifier = Modifier.fillMaxSize()
            .onGloballyPositioned { stackOrigin = it.positionOnScreen() },
        contentAlignment = Alignment.Center,
    ) {
        val envelopeSpacing = 12.dp
        val rowSpacing = 18.dp
        val fadeEdgeHeight = 22.dp
        val orderedSize = orderedKeys.size
        // The first row takes the remainder so every following row is full.
        val rows = remember(orderedKeys) {
            // For example, 7 keys give remainder 1 and rows [1], [3], [3]; 6 keys give two full
            // rows.
            val remainder = orderedKeys.size % 3
            if (remainder == 0) orderedKeys.chunked(3)
            else listOf(orderedKeys.take(remainder)) + orderedKeys.drop(remainder).chunked(3)
        }
        val envelopeText = remember(orderedKeys, orderedSize, groupedMoments, statusItems) {
            when {
                orderedSize == 1 -> {
                    val diaryOid = orderedKeys.first()
                    val status = statusItems.firstOrNull { it.diaryOid == diaryOid }
                    val momentCount = groupedMoments[diaryOid]?.size ?: 0
                    // The local moment count takes precedence over the status echo count; with
                    // neither, the count is 0.
                    val echoCount = if (momentCount > 0) momentCount else (status?.echoCount ?: 0)
                    when (status?.status) {
                        "searching", "reviewing" -> "正在寻找同频中，请稍候..."
                        "rejected" -> "哎呀，好像审核没有成功\n请确认下"
                        else -> "为你找到了 ${echoCount} 条同频，请查收"
                    }
                }
                // For 0 keys or more than 9 keys the text is null.
                orderedSize in 2..9 -> "以下是为你找到的同频，请查收"
                else -> null
            }
        }
        if (rows.isNotEmpty()) {
            val hasSavedPosition = EnvelopeScrollSession.hasSavedPosition()
            val targetFirstIndex = if (hasSavedPosition) {
                // Clamped because the saved row may no longer exist if the stack has shrunk since.
                EnvelopeScrollSession.firstVisibleItemIndex.coerceIn(0, rows.lastIndex)
            } else rows.lastIndex
            // Int.MAX_VALUE asks for the farthest offset within the last row, which starts the
            // list at its bottom.
            val targetScrollOffset = if (hasSavedPosition) {
                EnvelopeScrollSession.firstVisibleItemScrollOffset
            } else Int.MAX_VALUE
            val listState = rememberLazyListState(initialFirstVisibleItemIndex = targetFirstIndex, initialFirstVisibleItemScrollOffset = targetScrollOffset)
            LaunchedEffect(listState, hasSavedPosition) {
                // Without a saved position the stack stays pinned to its bottom edge.
                if (!hasSavedPosition) {
                    listState.scrollToItem(listState.firstVisibleItemIndex, Int.MAX_VALUE)
                }
            }
            LazyColumn(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(contentPadding)
                    .onGloballyPositioned { coords ->
                        val topLeft = coords.positionOnScreen()
                        // Uses screen coordinates, the same space as stackOrigin, and covers the
                        // padded list area.
                        guideViewportBounds = Rect(
                            left = topLeft.x,
                            top = topLeft.y,
                            right = topLeft.x + coords.size.width,
                            bottom = topLeft.y + coords.size.height,
                        )
                    }
                    .verticalFadingEdges(height = fadeEdgeHeight),
                state = listState,
                contentPadding = PaddingValues(start = 18.dp, top = 4.dp + fadeEdgeHeight, end = 18.dp, bottom = 4.dp + fadeEdgeHeight),
                verticalArrangement = Arrangement.spacedBy(rowSpacing, Alignment.CenterVertically),
            ) {
                // The row key changes whenever a row's members change, so such a row is recomposed
                // from fresh state. Equal rows from duplicate keys would make LazyColumn throw.
                itemsIndexed(
                    items = rows,
                    key = { _, rowKeys ->
                        rowKeys.joinToString(separator = "|")
                    },
                ) { rowIndex, rowKeys ->
                    ExpressEnvelopeRowItem(
                        sourceView = sourceView,
                        rowKeys = rowKeys,
                        rowIndex = rowIndex,
                        totalCount = orderedSize,
                        columnCount = 3,
                        horizontalSpacing = envelopeSpacing,
                        groupedMoments = groupedMoments,
                        statusByDiary = statusByDiary,
                        envelopeText = envelopeText,
                        listState = listState,
                        context = context,
                        scope = scope,
                        diaryRepository = diaryRepository,
                        detailLauncher = detailLauncher,
                        activeOpenRequest = activeOpenRequest,
                        onOpenRequestChange = { activeOpenRequest = it },
                        clearingState = clearingState,
                        onClearingStateChange = { clearingState = it },
                        guideViewportBounds = guideViewportBounds,
                        guideDiaryOid = guideDiaryOid,
                        onGuideBoundsChanged = onGuideBoundsChanged,
                        onReEditRejectedDiary = onReEditRejectedDiary,
                    )
                }
            }
        }
        // The home status item is removed whenever an overlay finishes.
        if (clearingState != null) {
            EnvelopeClearOverlay(
                clearingState = clearingState!!,
                stackOrigin = stackOrigin,
                onFinished = {
                    diaryRepository.removeHomeStatusItem(it.diaryOid)
                    if (clearingState?.diaryOid == it.diaryOid) {
                        // Cleared only if the finished overlay is still the current one, so a
                        // clear started in the meantime is kept.
                        clearingState = null
                    }
                },
            )
        }
    }
}
