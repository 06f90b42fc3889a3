/*
 * Renders a diary search screen: a search header, then a full-page spinner, a no-results
 * placeholder or a paged result list. One class holds the shared MutableState objects and hands
 * the same objects to performSearch, loadMore and the per-card handlers, so all of them read and
 * write the same query, list, offset and paging flags. The header's search action calls
 * performSearch. Composing the last result calls loadMore for the next page, and each card's
 * actions apply their changes to the shown list.
 */
package sg.weltevio.next.ui.screens

import sg.weltevio.next.ui.components.DiaryCard
import androidx.compose.runtime.remember
import androidx.compose.runtime.LaunchedEffect
import android.content.Context
import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import sg.weltevio.next.data.repository.DiaryRepository
import sg.weltevio.next.domain.model.Diary
import sg.weltevio.next.ui.components.SearchPlaceholder

/**
 * Three-state content:
 * 1. Loading with no results yet: full-page CircularProgressIndicator
 * 2. Searched with no results: "未找到相关动态"
 * 3. Results: LazyColumn of diaries
 *
 * While [isLoading] and results are already shown, a spinner item is added at the
 * bottom of the LazyColumn instead of blocking the full page.
 */
internal class DiarySearchScreenContent(
    private val focusRequester: FocusRequester,
    private val scope: CoroutineScope,
    private val diaryRepository: DiaryRepository,
    private val context: Context,
    private val onDismiss: () -> Unit,
    private val editDiaryLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    private val isPro: Boolean,
    private val onNavigateToDiaryDetail: (String) -> Unit,
    private val searchText: MutableState<String>,
    private val searchedText: MutableState<String>,
    private val isLoading: MutableState<Boolean>,
    private val hasSearched: MutableState<Boolean>,
    private val diaries: MutableState<List<Diary>>,
    private val offset: MutableState<Int>,
    private val canLoadMore: MutableState<Boolean>,
    private val editingDiaryOid: MutableState<String?>
) {
    /**
     * Defined as the invoke operator, so an instance is called like a composable function, for
     * example content().
     */
    @Composable
    operator fun invoke() {
        Column(modifier = Modifier.fillMaxSize().statusBarsPadding()) {
            // Arguments are, in order: the live text, its setter, the hint, the focus requester,
            // the search action and the dismiss callback.
            CompactSearchHeader(
                searchText.value,
                { searchText.value = it },
                "搜索我的动态",
                focusRequester,
                {
                    // Receives the state holders, not their values, so the search can write back
                    // the results, offset and flags that this composable then reads.
                    performSearch(
                        scope, searchText, isLoading, hasSearched, diaries, offset,
                        diaryRepository, canLoadMore, context, searchedText
                    )
                },
                onDismiss
            )
            // This check must come before the placeholder check. After a new search has cleared
            // the list, isLoading=true, hasSearched=true and an empty list give the spinner, not
            // the placeholder.
            if (isLoading.value && diaries.value.isEmpty()) {
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator()
                }
            } else if (hasSearched.value && diaries.value.isEmpty()) {
                // Shown only after a search. Before any search, an empty list with isLoading=false
                // falls through to an empty LazyColumn.
                SearchPlaceholder("未找到相关动态")
            } else {
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(16.dp),
                    verticalArrangement = Arrangement.spacedBy(16.dp)
                ) {
                    // Keys on oid, so an item keeps its remembered handlers when the list is
                    // patched or extended. LazyColumn requires keys to be unique, so a duplicate
                    // oid in the list is rejected.
                    items(diaries.value, key = { it.oid }) { diary ->
                        DiarySearchResultItem(
                            diary, scope, diaryRepository, editDiaryLauncher, context, isPro,
                            onNavigateToDiaryDetail, diaries, editingDiaryOid, canLoadMore,
                            isLoading, searchedText, offset
                        )
                    }
                    // Spinner below the results while loading
                    if (isLoading.value) {
                        item {
                            Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                                CircularProgressIndicator()
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * One search result: the diary's card with the owner's actions (edit, pin, audience, collection,
 * delete, share), each applied to the shown results. The last result asks for the next page.
 */
@Composable
private fun DiarySearchResultItem(
    diary: Diary,
    scope: CoroutineScope,
    diaryRepository: DiaryRepository,
    editDiaryLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    context: Context,
    isPro: Boolean,
    onNavigateToDiaryDetail: (String) -> Unit,
    diaries: MutableState<List<Diary>>,
    editingDiaryOid: MutableState<String?>,
    canLoadMore: MutableState<Boolean>,
    isLoading: MutableState<Boolean>,
    searchedText: MutableState<String>,
    offset: MutableState<Int>,
) {
    // Keyed on diary.isPinned, so the handler switches between unpin and pin when the pin state
    // flips. Without that key, the handler from the first composition would stay.
    val onPinToggle: (String) -> Unit = remember(diary.isPinned, scope, diaryRepository) {
        if (diary.isPinned) DiaryUnpinHandler(scope, diaryRepository, diaries) else DiaryPinHandler(scope, diaryRepository, diaries)
    }
    DiaryCard(
        diary = diary,
        onDelete = remember(scope, diaryRepository) { DiaryDeleteHandler(scope, diaryRepository, diaries) },
        onAudienceChange = remember(scope, diaryRepository) { DiaryAudienceHandler(scope, diaryRepository, diaries) },
        onMoreClick = remember(editDiaryLauncher, context) { DiaryEditHandler(editDiaryLauncher, context, editingDiaryOid) },
        selectable = isPro,
        onCardClick = onPinToggle,
        onDetailClick = remember(scope, context) { DiaryShareHandler(scope, context) },
        onLongClick = remember(onNavigateToDiaryDetail, diary) { DiaryDetailNavigator(onNavigateToDiaryDetail, diary) },
        repository = diaryRepository,
    )
    // Only the last shown result can request a page, and only while canLoadMore is true. With 20
    // results, the check passes only for the item whose oid matches the 20th.
    if (diary.oid == diaries.value.lastOrNull()?.oid && canLoadMore.value) {
        // Keyed on the oid, so the request runs once when this item becomes last, not on every
        // recomposition. When a new page is appended, a different item becomes last and triggers
        // the next request.
        LaunchedEffect(diary.oid) {
            // Gets searchedText, not the header's live searchText, so text typed after a search
            // does not enter this call.
            loadMore(scope, isLoading, canLoadMore, diaryRepository, searchedText, offset, diaries)
        }
    }
}
