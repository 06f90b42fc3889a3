/*
 * Renders the diary collections pane as either the collection list or one collection's detail,
 * switching on showingDetail. All screen state lives in MutableState holders supplied by the
 * caller; this class only reads and writes them and passes them to openDetail, startCreate and
 * fetchDetail through remembered callbacks. Detail edits are written back into the list page so
 * both views agree. A centered spinner covers the list while the list is loading.
 */
package sg.weltevio.next.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import sg.weltevio.next.data.repository.DiaryRepository
import sg.weltevio.next.domain.model.Diary
import sg.weltevio.next.domain.model.DiaryCollection
import sg.weltevio.next.domain.model.DiaryCollectionPage

/**
 * The class keeps no state of its own; invoke must run inside composition, and each call reads the
 * holders' current values.
 */
internal class DiaryCollectionsPaneContent(
    private val showingDetail: Boolean,
    private val isOwner: Boolean,
    private val scope: CoroutineScope,
    private val repository: DiaryRepository,
    private val context: Context,
    private val currentDetail: DiaryCollection?,
    private val pageState: MutableState<DiaryCollectionPage?>,
    private val displayedDetailState: MutableState<DiaryCollection?>,
    private val detailState: MutableState<DiaryCollection?>,
    private val detailRequestOidState: MutableState<String?>,
    private val detailLoadingState: MutableState<Boolean>,
    private val detailLoadErrorState: MutableState<String?>,
    private val editingState: MutableState<DiaryCollection?>,
    private val prefillTitleState: MutableState<String?>,
    private val showEditorState: MutableState<Boolean>,
    private val showLimitState: MutableState<Boolean>,
    private val showReorderState: MutableState<Boolean>,
    private val showAddDiariesState: MutableState<Boolean>,
    private val loadingState: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(padding: PaddingValues) {
        Box(Modifier.fillMaxSize().padding(padding)) {
            if (!showingDetail) {
                // The lambda is rebuilt only when scope, repository or context change, so
                // CollectionList gets a stable callback across recompositions.
                val onOpen = remember(scope, repository, context) {
                    { collection: DiaryCollection ->
                        openDetail(
                            displayedDetailState,
                            detailState,
                            scope,
                            detailRequestOidState,
                            detailLoadingState,
                            detailLoadErrorState,
                            repository,
                            context,
                            collection,
                        )
                    }
                }
                // Keyed only on context, since the other arguments are holders that startCreate
                // reads or writes when it runs.
                val onCreate = remember(context) {
                    { title: String ->
                        startCreate(
                            context,
                            pageState,
                            editingState,
                            prefillTitleState,
                            showEditorState,
                            showLimitState,
                            title,
                        )
                    }
                }
                // With no keys, this lambda is created once and only raises the flag that shows
                // the reorder UI.
                val onReorder = remember { { showReorderState.value = true } }
                CollectionList(pageState.value, isOwner, onOpen, onCreate, onReorder)
            } else if (currentDetail != null) {
                val collection = currentDetail
                // A page that has not loaded yet counts as not pro.
                val isPro = pageState.value?.isPro == true
                // Only show the loading state when the pending request belongs to this collection
                val detailLoading = detailLoadingState.value && detailRequestOidState.value == collection.oid
                val onAddDiaries = remember { { showAddDiariesState.value = true } }
                // The collection is a key, so retry always refetches the collection currently on
                // screen, not one captured earlier.
                val onRetry = remember(scope, repository, context, collection) {
                    {
                        fetchDetail(
                            scope,
                            detailRequestOidState,
                            detailLoadingState,
                            detailLoadErrorState,
                            repository,
                            displayedDetailState,
                            detailState,
                            context,
                            collection.oid,
                        )
                    }
                }
                val onOpenDiary = remember(context) {
                    { diary: Diary -> DiaryDetailActivity.open(context, diary.oid) }
                }
                // Both the displayed and the loaded detail take the edited collection, so the next
                // render shows the change without a refetch.
                val onUpdated = remember {
                    { updated: DiaryCollection ->
                        displayedDetailState.value = updated
                        detailState.value = updated
                        // Keep the diary count in the list in step with the edited collection
                        pageState.value = pageState.value?.let { page ->
                            page.copy(
                                collections = page.collections.map { item ->
                                    if (item.oid == updated.oid) item.copy(diaryCount = updated.diaryCount) else item
                                },
                            )
                        }
                    }
                }
                // Management rights come from the collection's own canManage flag, not from
                // isOwner, which is used only by the list.
                CollectionDetail(
                    collection,
                    collection.canManage,
                    isPro,
                    detailLoading,
                    detailLoadErrorState.value,
                    repository,
                    onAddDiaries,
                    onRetry,
                    onOpenDiary,
                    onUpdated,
                )
            }
            // The spinner is drawn after the list so it sits on top of it, and it never appears
            // over the detail view.
            if (loadingState.value && !showingDetail) {
                CircularProgressIndicator(Modifier.align(Alignment.Center).size(28.dp))
            }
        }
    }
}
