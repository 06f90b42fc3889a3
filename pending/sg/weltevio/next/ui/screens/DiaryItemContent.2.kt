/*
 * Renders one row of a lazy diary list as a DiaryCard and connects the card's callbacks to
 * repository calls launched in the given scope. Each call picks items[index], builds remembered
 * callbacks and passes them to the card. The MutableState fields are shared with the caller.
 * Callbacks assign a new list to diariesState rather than editing it in place. When the row shown
 * is the last loaded diary and more can load, it runs a paged search that appends the next 100
 * matches.
 */
package sg.weltevio.next.ui.screens

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import sg.weltevio.next.data.repository.DiaryRepository
import sg.weltevio.next.domain.model.Diary
import sg.weltevio.next.ui.components.DiaryCard

/**
 * Implements the composable item-content function type, so an instance can be passed wherever a
 * lazy list expects a per-index item lambda.
 */
private class DiaryItemContent(
    private val items: List<Diary>,
    private val scope: CoroutineScope,
    private val diaryRepository: DiaryRepository,
    private val editDiaryLauncher: ManagedActivityResultLauncher<android.content.Intent, *>,
    private val context: Context,
    private val isPro: Boolean,
    private val onNavigateToDiaryDetail: (Diary) -> Unit,
    private val diariesState: MutableState<List<Diary>>,
    private val editingDiaryOidState: MutableState<String?>,
    private val canLoadMoreState: MutableState<Boolean>,
    private val isLoadingState: MutableState<Boolean>,
    private val searchTextState: MutableState<String>,
    private val offsetState: MutableState<Int>
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope, index: Int) {
        val diary = items[index]
        // Refetches one diary and swaps it in by matching oid; a null fetch leaves the list
        // untouched.
        val onRefresh = remember(scope, diaryRepository) { { oid: String ->
            scope.launch {
                diaryRepository.fetchDiaryByOid(oid)?.let { refreshed ->
                    diariesState.value = diariesState.value.map {
                        if (it.oid == refreshed.oid) refreshed else it
                    }
                }
            }
            // Returning Unit keeps the callback's type at Unit rather than the Job that launch
            // returns.
            Unit
        } }
        // Replaces the whole list with the loaded page, so pages appended earlier by paging are
        // dropped.
        val onRequestRefresh = remember(scope, diaryRepository) { { limit: Int, offset: Int ->
            scope.launch {
                val list = diaryRepository.loadDiaries(limit = limit, offset = offset)
                diariesState.value = list
            }
            Unit
        } }
        // Stores the oid in editingDiaryOidState before launching the edit activity with that oid
        // as the "id" extra.
        val onEditFromCard = remember(editDiaryLauncher, context) { { id: String ->
            editingDiaryOidState.value = id
            val intent = android.content.Intent(context, sg.weltevio.next.DiaryEditActivity::class.java).apply {
                putExtra("id", id)
            }
            editDiaryLauncher.launch(intent)
            Unit
        } }
        val diaryIsPro = isPro
        val onTogglePinFromCard = remember(scope, diaryRepository) { { targetOid: String ->
            scope.launch {
                // The repository returns the new pin value, and only the entry with the matching
                // oid gets it.
                val newVal = diaryRepository.toggleDiaryPin(targetOid)
                diariesState.value = diariesState.value.map { if (it.oid == targetOid) it.copy(isPinned = newVal) else it }
            }
            Unit
        } }
        val onDeleteFromCard = remember(scope, diaryRepository) { { targetOid: String ->
            scope.launch { diaryRepository.deleteDiaryByOid(targetOid) }
            // The row is removed right away, without waiting for the launched delete to finish.
            diariesState.value = diariesState.value.filter { it.oid != targetOid }
            Unit
        } }
        val onOpenDiaryDetailFromCard = remember(scope, context) { { target: Diary ->
            scope.launch {
                context.startActivity(
                    sg.weltevio.next.DiaryDetailActivity.createIntent(
                        context = context,
                        oid = target.oid,
                        title = target.title,
                        type = target.type,
                        priority = target.priority,
                        created = target.created
                    )
                )
            }
            Unit
        } }
        // Keyed on diary, so the callback is rebuilt whenever this row's diary changes.
        val openDetailForThought = remember(onNavigateToDiaryDetail, diary) { {
            onNavigateToDiaryDetail(diary)
            Unit
        } }
        val onRequestRefresh2 = onRequestRefresh
        val diaryRepository2 = diaryRepository
        // The first argument is ignored; the entry whose oid equals this row's diary oid is
        // replaced with updated.
        val onUpdateDiary = remember(diary) { { _: String, updated: Diary ->
            diariesState.value = diariesState.value.map { if (it.oid == diary.oid) updated else it }
            Unit
        } }
        DiaryCard(
            diary = diary,
            onRefresh = onRefresh,
            onRequestRefresh = onRequestRefresh2,
            onEditDiary = onEditFromCard,
            isPro = diaryIsPro,
            onTogglePin = onTogglePinFromCard,
            onDeleteDiary = onDeleteFromCard,
            onOpenDiary = onOpenDiaryDetailFromCard,
            onOpenThought = openDetailForThought,
            diaryRepository = diaryRepository2,
            onUpdateDiary = onUpdateDiary
        )
        // Load the next page once the last loaded diary is shown
        if (diary.oid == diariesState.value.last().oid && canLoadMoreState.value) {
            // Worked example: with offset 200 and a page of 100, the offset becomes 300 and
            // canLoadMore stays true; a page of 40 sets it to false and stops further loads.
            val loadNextPage = remember<suspend CoroutineScope.() -> Unit>(scope, diaryRepository) { {
                isLoadingState.value = true
                scope.launch {
                    val nextPage = diaryRepository.searchDiaries(
                        query = searchTextState.value,
                        limit = 100,
                        offset = offsetState.value
                    )
                    diariesState.value = diariesState.value + nextPage
                    offsetState.value += 100
                    canLoadMoreState.value = nextPage.size == 100
                    isLoadingState.value = false
                }
                Unit
            } }
            // Keyed on Unit, so it runs once while this branch stays composed, and again if the
            // row leaves and re-enters.
            LaunchedEffect(key1 = Unit, block = loadNextPage)
        }
    }
}
