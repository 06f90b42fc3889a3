/*
 * Builds a full-screen diary search panel whose state lives in remembered MutableState holders,
 * handed as holders to the content composable and to performSearch and loadMore, which write into
 * them from coroutines. A search clears the list and offset, then fetches a first page of 20.
 * loadMore appends further pages of 20 from the current offset while no request is in flight.
 * Replies that arrive after a newer search has begun are dropped. When an edit activity returns
 * RESULT_OK, the edited diary is fetched again and swapped into the list in place.
 */
package sg.weltevio.next.ui.screens

import kotlinx.coroutines.CoroutineScope
import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.getValue
import android.app.Activity
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import sg.weltevio.next.data.repository.DiaryRepository
import sg.weltevio.next.domain.model.Diary

/**
 * 日记搜索屏幕
 *
 * 职责:
 * - 包含搜索输入框
 * - 展示搜索结果,支持分页加载更多
 *
 * @param diaryRepository 日记仓库
 * @param onDismiss 关闭搜索面板回调
 * @param onNavigateToDiaryDetail 跳转日记详情页回调
 * @param isActive 是否为当前活动页面
 */
@Composable
fun DiarySearchScreen(
    diaryRepository: DiaryRepository,
    onDismiss: () -> Unit,
    onNavigateToDiaryDetail: (String) -> Unit,
    isActive: Boolean = false
) {
    // 搜索关键词
    val searchTextState = remember { mutableStateOf("") }

    // 当前结果所属的关键词：只在提交搜索时更新，编辑输入框不会改变它
    val searchedTextState = remember { mutableStateOf("") }

    // 搜索结果
    val diariesState = remember { mutableStateOf<List<Diary>>(emptyList()) }
    // Delegates to diariesState, so the launcher callback reads and writes the same holder passed
    // to the content below.
    var diaries by diariesState

    // 是否正在加载
    val isLoadingState = remember { mutableStateOf(false) }

    // 分页 offset 跟踪器，用于增量加载更多结果
    val offsetState = remember { mutableStateOf(0) }

    // 是否还有更多结果可加载
    val canLoadMoreState = remember { mutableStateOf(false) }

    // 是否已经搜索过（用于区分初始状态和搜索后的空结果）
    val hasSearchedState = remember { mutableStateOf(false) }

    // 键盘焦点控制
    val focusRequester = remember { FocusRequester() }

    // 协程作用域
    val coroutineScope = rememberCoroutineScope()

    // 上下文
    val context = LocalContext.current

    // 正在编辑的日记 ID（用于 launcher 回调判断是否需要刷新）
    val editingDiaryIdState = remember { mutableStateOf<String?>(null) }
    var editingDiaryId by editingDiaryIdState

    // 编辑日记 launcher，编辑成功返回后刷新对应日记
    val editDiaryLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.StartActivityForResult()
    ) { result ->
        val diaryId = editingDiaryId
        // Cleared before the result code is checked, so a cancelled edit also forgets the ID and a
        // later result cannot refresh a stale entry.
        editingDiaryId = null
        if (result.resultCode == Activity.RESULT_OK && diaryId != null) {
            coroutineScope.launch {
                // Only the entry whose oid matches is replaced, keeping list order; on failure the
                // list is left as it was.
                diaryRepository
                    .getDiaryInfo(diaryId)
                    .onSuccess { updatedInfo ->
                        diaries = diaries.map { existing ->
                            if (existing.oid == diaryId) updatedInfo.diary else existing
                        }
                    }
            }
        }
    }

    // 处理系统返回键，关闭面板而不是退出应用
    BackHandler {
        onDismiss()
    }

    // 自动聚焦搜索输入框并弹出键盘
    LaunchedEffect(Unit) {
        // 延迟一小段时间确保UI已经完全渲染
        delay(300)
        // The key is Unit, so the wait and focus request run once when the screen enters
        // composition.
        focusRequester.requestFocus()
    }

    /**
     * 搜索页主内容
     */
    Surface(
        modifier = Modifier.fillMaxSize(),
        color = MaterialTheme.colorScheme.background
    ) {
        // Holders are passed as MutableState rather than values, so the content and the helpers
        // below mutate the state this screen remembers. The function this call returns is invoked
        // at once. isPro is false when no user is cached, since null == true is false.
        DiarySearchScreenContent(
            focusRequester = focusRequester,
            scope = coroutineScope,
            diaryRepository = diaryRepository,
            context = context,
            onDismiss = onDismiss,
            editDiaryLauncher = editDiaryLauncher,
            isPro = diaryRepository.userStore.cachedUser?.isPro == true,
            onNavigateToDiaryDetail = onNavigateToDiaryDetail,
            searchText = searchTextState,
            searchedText = searchedTextState,
            isLoading = isLoadingState,
            hasSearched = hasSearchedState,
            diaries = diariesState,
            offset = offsetState,
            canLoadMore = canLoadMoreState,
            editingDiaryOid = editingDiaryIdState
        )()
    }
}

/**
 * 执行搜索
 */
internal fun performSearch(
    coroutineScope: CoroutineScope,
    searchTextState: MutableState<String>,
    isLoadingState: MutableState<Boolean>,
    hasSearchedState: MutableState<Boolean>,
    diariesState: MutableState<List<Diary>>,
    offsetState: MutableState<Int>,
    diaryRepository: DiaryRepository,
    canLoadMoreState: MutableState<Boolean>,
    context: Context,
    searchedTextState: MutableState<String>,
) {
    // These delegates read and write the holders directly, so the check inside the coroutine sees
    // searchedText as it is when the reply arrives, not as it was at launch.
    val searchText by searchTextState
    var isLoading by isLoadingState
    var hasSearched by hasSearchedState
    var diaries by diariesState
    var offset by offsetState
    var canLoadMore by canLoadMoreState
    var searchedText by searchedTextState
    // Blank or whitespace-only input does nothing: previous results, offset and loading flag stay
    // as they were.
    if (searchText.isBlank()) return
    val query = searchText
    searchedText = query

    isLoading = true
    hasSearched = true
    // Resetting here makes the old results vanish while the first page loads.
    diaries = emptyList()
    offset = 0

    coroutineScope.launch {
        val result = diaryRepository.searchDiaryMe(query, 0, 20)
        // The reply to a search that a newer one has replaced is dropped.
        if (searchedText != query) return@launch
        result
            .onSuccess { list ->
                diaries = list
                // A full page is taken to mean more may exist. 20 results give canLoadMore true
                // and offset 20; 7 results give false and offset 7.
                canLoadMore = list.size >= 20
                offset = list.size
                isLoading = false
            }.onFailure { error ->
                Toast.makeText(context, "搜索失败: ${error.message}", Toast.LENGTH_SHORT).show()
                isLoading = false
            }
    }
}

/**
 * 加载更多结果
 */
internal fun loadMore(
    coroutineScope: CoroutineScope,
    isLoadingState: MutableState<Boolean>,
    canLoadMoreState: MutableState<Boolean>,
    diaryRepository: DiaryRepository,
    searchTextState: MutableState<String>,
    offsetState: MutableState<Int>,
    diariesState: MutableState<List<Diary>>,
) {
    val searchText by searchTextState
    var isLoading by isLoadingState
    var diaries by diariesState
    var offset by offsetState
    var canLoadMore by canLoadMoreState
    // Prevents overlapping requests and paging past the end; both flags are set by performSearch
    // or a previous page.
    if (isLoading || !canLoadMore) {
        return
    }

    isLoading = true
    val query = searchText
    // The offset is captured at launch so the reply can be matched to the request that asked for
    // it.
    val from = offset
    coroutineScope.launch {
        val result = diaryRepository.searchDiaryMe(query, from, 20)
        // A page asked for before a new search began is dropped: that search has reset the list.
        if (searchText != query || offset != from) return@launch
        result
            .onSuccess { newItems ->
                diaries = diaries + newItems
                canLoadMore = newItems.size >= 20
                offset += newItems.size
                isLoading = false
            }.onFailure {
                // Only the loading flag is cleared; canLoadMore and offset stay, so the same page
                // can be requested again.
                isLoading = false
            }
    }
}
