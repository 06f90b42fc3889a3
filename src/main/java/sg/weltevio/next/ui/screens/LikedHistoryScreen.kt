/*
 * Shows the user's lit history as a paged list pulled from the repository. All screen state lives
 * in remembered MutableState holders that this composable owns and passes to the body, the dialog
 * and loadPage, which all read and write the same instances. The first page loads once on entry. A
 * non-null pendingDelete opens a confirmation dialog. While deletingOid equals that item's oid,
 * the dialog cannot be dismissed and its cancel button is disabled.
 */
package sg.weltevio.next.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Image
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import sg.weltevio.next.data.repository.DiaryRepository
import sg.weltevio.next.domain.model.LitHistoryItem
import sg.weltevio.next.ui.theme.wqyMicrohei

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LikedHistoryScreen(
    diaryRepository: DiaryRepository,
    onDismiss: () -> Unit,
    onNavigateToDiaryDetail: (String) -> Unit,
) {
    // Composition-bound scope handed to the body and the delete action, so work they launch is
    // cancelled when this screen leaves composition.
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    
    // The loaded items in offset order; loadPage uses its size as the next request offset.
    val items = remember { mutableStateOf<List<LitHistoryItem>>(emptyList()) }
    val isLoading = remember { mutableStateOf(false) }
    // Starts true so the first page is always requested; loadPage turns it off after a short page
    // or any failure.
    val canLoadMore = remember { mutableStateOf(true) }

    // Cleared at the end of every loadPage call, success or failure, so a failed first load does
    // not leave the screen stuck in its initial-loading state.
    val isInitialLoading = remember { mutableStateOf(true) }

    // Both the request size and the threshold loadPage uses to decide whether another page may
    // exist.
    val pageSize = 20

    // 待删除的条目（用于二次确认弹窗）
    val pendingDelete = remember { mutableStateOf<LitHistoryItem?>(null) }
    // Oid of the item whose deletion is in flight, or null; the dialog compares it with the
    // pending item to lock itself while deleting.
    val deletingOid = remember { mutableStateOf<String?>(null) }

    // 初次加载第一页
    LaunchedEffect(Unit) {
        // The Unit key runs this once per entry into composition; reset starts from offset 0 and
        // replaces any list already held.
        loadPage(diaryRepository, pageSize, isLoading, items, canLoadMore, isInitialLoading, reset = true)
    }

    // 返回键：直接返回 onDismiss
    BackHandler {
        onDismiss()
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = LikedHistoryScreenSingletons.likedHistoryTitle,
                navigationIcon = { LikedHistoryScreenIconButton(onDismiss) },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = MaterialTheme.colorScheme.background,
                ),
            )
        },
        containerColor = MaterialTheme.colorScheme.background,
    ) { paddingValues ->
        LikedHistoryScreenBody(
            padding = paddingValues,
            onNavigateToDiaryDetail = onNavigateToDiaryDetail,
            scope = scope,
            diaryRepository = diaryRepository,
            canLoadMore = canLoadMore,
            items = items,
            deletingOid = deletingOid,
            pendingDelete = pendingDelete,
            isInitialLoading = isInitialLoading,
            pageSize = pageSize,
            isLoading = isLoading,
        )
    }

    // 二次确认弹窗
    pendingDelete.value?.let { item ->
        val deleting = deletingOid.value == item.oid
        // Tapping outside is ignored while this item is being deleted, so the request finishes
        // with its dialog still shown.
        AlertDialog(
            onDismissRequest = { if (!deleting) pendingDelete.value = null },
            title = LikedHistoryScreenSingletons.deleteRecordDialogTitle,
            text = { LikedHistoryDialogText() },
            dismissButton = {
                TextButton(
                    enabled = !deleting,
                    onClick = { pendingDelete.value = null },
                    content = LikedHistoryScreenSingletons.likedHistoryCancelLabel,
                )
            },
            confirmButton = {
                LikedHistoryDeleteAction(
                    isDeleting = deleting,
                    item = item,
                    scope = scope,
                    diaryRepository = diaryRepository,
                    context = context,
                    deletingOidState = deletingOid,
                    itemsState = items,
                    pendingDeleteState = pendingDelete,
                )()
            },
        )
    }
}

/**
 * Loads one page and merges it into items, either replacing them (reset) or appending them. The
 * isLoading flag makes a call that arrives while another is running return at once, so two appends
 * never request the same offset. Example: with 40 items held and pageSize 20, the next request
 * uses offset 40; if it returns 13 items, the list grows to 53 and canLoadMore becomes false.
 */
internal suspend fun loadPage(
    repository: DiaryRepository,
    pageSize: Int,
    isLoading: androidx.compose.runtime.MutableState<Boolean>,
    items: androidx.compose.runtime.MutableState<List<LitHistoryItem>>,
    canLoadMore: androidx.compose.runtime.MutableState<Boolean>,
    isInitialLoading: androidx.compose.runtime.MutableState<Boolean>,
    reset: Boolean,
) {
    if (isLoading.value) return
    isLoading.value = true
    val offset = if (reset) 0 else items.value.size
    repository.listLitHistory(offset, pageSize)
        .onSuccess { newItems ->
            items.value = if (reset) newItems else items.value + newItems
            // A full page means more may exist. If exactly 20 remain, one more request returns
            // empty and then sets this to false.
            canLoadMore.value = newItems.size >= pageSize
        }
        .onFailure { canLoadMore.value = false }
    // Both flags are reset after either outcome, so the next call is not blocked.
    isLoading.value = false
    isInitialLoading.value = false
}

/**
 * Renders one history entry in one of three states. Available entries show their content and are
 * clickable. Deleted entries show a fixed notice and the only delete button. Any other unavailable
 * entry shows a hidden-by-author notice and is neither clickable nor deletable.
 */
@Composable
internal fun LikedHistoryRow(
    item: LitHistoryItem,
    isDeleting: Boolean,
    onClick: () -> Unit,
    onDelete: () -> Unit,
) {
    val colorScheme = MaterialTheme.colorScheme
    val isAvailable = item.available
    val isDeleted = item.deleted

    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 6.dp)
            .clip(RoundedCornerShape(14.dp))
            .clickable(enabled = isAvailable) { onClick() },
        color = colorScheme.surface,
        border = androidx.compose.foundation.BorderStroke(
            0.5.dp,
            colorScheme.onSurface.copy(alpha = 0.08f),
        ),
        tonalElevation = 0.dp,
        shadowElevation = 0.dp,
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 14.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(modifier = Modifier.weight(1f)) {
                if (isAvailable) {
                    // Null content becomes an empty string. The take(120) cap bounds the text
                    // handed to Text, which then ellipsizes at two lines.
                    val content = item.content.orEmpty()
                    Text(
                        text = content.take(120),
                        style = MaterialTheme.typography.bodyMedium,
                        fontFamily = wqyMicrohei,
                        color = colorScheme.onSurface,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                } else if (isDeleted) {
                    Text(
                        text = "原动态已删除",
                        style = MaterialTheme.typography.bodyMedium,
                        fontFamily = wqyMicrohei,
                        color = colorScheme.onSurface.copy(alpha = 0.45f),
                    )
                } else {
                    Text(
                        text = "已被作者隐藏",
                        style = MaterialTheme.typography.bodyMedium,
                        fontFamily = wqyMicrohei,
                        color = colorScheme.onSurface.copy(alpha = 0.45f),
                    )
                }
                Spacer(modifier = Modifier.height(6.dp))
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The image marker appears only for available entries, so unavailable entries
                    // reveal nothing about their images.
                    if (isAvailable && item.images.isNotEmpty()) {
                        Icon(
                            imageVector = Icons.Filled.Image,
                            contentDescription = null,
                            modifier = Modifier.size(14.dp),
                            tint = colorScheme.onSurface.copy(alpha = 0.45f),
                        )
                    }
                    Text(
                        text = formatLitTime(item.litAt),
                        style = MaterialTheme.typography.labelSmall.copy(fontSize = 11.sp),
                        fontFamily = wqyMicrohei,
                        color = colorScheme.onSurface.copy(alpha = 0.5f),
                    )
                }
            }
            // 删除按钮（仅在原动态已删除时显示）
            if (isDeleted) {
                // Disabled while this row's delete is running, which blocks repeat taps from
                // sending a second request.
                IconButton(onClick = onDelete, enabled = !isDeleting) {
                    LikedHistoryRowTrailing(isDeleting = isDeleting, onSurface = colorScheme.onSurface)
                }
            }
        }
    }
}

/**
 * Turns litAt, a Unix time in seconds, into a relative label, using integer division so values
 * round down. Example: 90 minutes ago gives diff 5,400,000 ms, which falls under one day, and
 * 5,400,000 / 3,600,000 = 1 hour. Zero or negative input yields an empty string. A future time
 * gives a negative diff and lands in the first branch. From seven days on, it shows a yyyy-MM-dd
 * date in the device locale.
 */
private fun formatLitTime(ts: Long): String {
    if (ts <= 0) return ""
    val date = Date(ts * 1000L)
    val now = System.currentTimeMillis()
    val diff = now - date.time
    return when {
        diff < 60_000L -> "刚刚"
        diff < 3_600_000L -> "${diff / 60_000L} 分钟前"
        diff < 86_400_000L -> "${diff / 3_600_000L} 小时前"
        diff < 604_800_000L -> "${diff / 86_400_000L} 天前"
        else -> SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(date)
    }
}

/**
 * Confirmation dialog body stating that removal only affects the user's history, not the original
 * post.
 */
@Composable
private fun LikedHistoryDialogText() {
    Text("只会从你的点亮历史里移除，不影响原动态。", fontFamily = wqyMicrohei)
}
