/*
 * Renders the collections feature for one navigation target. The List and Detail targets share one
 * Scaffold whose header, centered floating action button and pane are built from the same injected
 * MutableState objects, and Manage shows AddDiariesToCollectionScreen for the displayed
 * collection. The class keeps no state of its own: every flag and value lives in the MutableState
 * references passed in. The header, actions, pane and manage screen therefore read and write the
 * same objects, and a write in one is seen by the others on the next recomposition.
 */
package sg.weltevio.next.ui.screens

import android.content.Context

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.FabPosition
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedback

import kotlinx.coroutines.CoroutineScope

import sg.weltevio.next.data.repository.DiaryRepository
import sg.weltevio.next.domain.model.DiaryCollection
import sg.weltevio.next.domain.model.DiaryCollectionPage

/**
 * Each MutableState parameter is owned by the caller and shared by reference, so replacing one
 * here would disconnect the screens that read it; listOwnerOid is only used for the reload after a
 * manage update.
 */
internal class CollectionsNavContent(
    private val repository: DiaryRepository,
    private val scope: CoroutineScope,
    private val listOwnerOid: String,
    private val context: Context,
    private val displayedDetail: MutableState<DiaryCollection?>,
    private val showAddDiaries: MutableState<Boolean>,
    private val detail: MutableState<DiaryCollection?>,
    private val loading: MutableState<Boolean>,
    private val page: MutableState<DiaryCollectionPage?>,
    private val isOwner: Boolean,
    private val onBack: () -> Unit,
    private val haptic: HapticFeedback,
    private val showProInfo: MutableState<Boolean>,
    
    private val detailRequestOid: MutableState<String?>,
    private val detailLoading: MutableState<Boolean>,
    private val detailLoadError: MutableState<String?>,
    private val editing: MutableState<DiaryCollection?>,
    private val showEditor: MutableState<Boolean>,
    private val prefillTitle: MutableState<String?>,
    private val showLimit: MutableState<Boolean>,
    private val showReorder: MutableState<Boolean>
) {

    @Composable
    operator fun invoke(animatedVisibilityScope: AnimatedContentScope, targetScreen: CollectionsNavScreen) {
        // List and Detail fall through to the same branch, so the Scaffold keeps the same
        // composable structure and only the isDetail flag differs between them.
        when (targetScreen) {
            CollectionsNavScreen.List,
            CollectionsNavScreen.Detail -> {
                val isDetail = targetScreen == CollectionsNavScreen.Detail
                // Reading displayedDetail.value inside composition makes this branch recompose
                // whenever the displayed collection changes; this one snapshot is passed to both
                // header and pane so they show the same collection.
                val listDetail = displayedDetail.value
                val background = MaterialTheme.colorScheme.background

                Scaffold(
                    containerColor = background,
                    topBar = {
                        DiaryCollectionsHeaderContent(
                            showingDetail = isDetail,
                            isOwner = isOwner,
                            onBack = onBack,
                            context = context,
                            haptic = haptic,
                            showProInfo = showProInfo,
                            currentDetail = listDetail,
                            detailRequestOid = detailRequestOid,
                            detailLoading = detailLoading,
                            detailLoadError = detailLoadError,
                            detail = detail,
                            showAddDiaries = showAddDiaries,
                            editing = editing,
                            showEditor = showEditor
                        )()
                    },
                    floatingActionButton = {
                        DiaryCollectionsActionsContent(
                            isOwner = isOwner,
                            showingDetail = isDetail,
                            context = context,
                            page = page,
                            editing = editing,
                            prefillTitle = prefillTitle,
                            showEditor = showEditor,
                            showLimit = showLimit
                        )()
                    },
                    floatingActionButtonPosition = FabPosition.Center,
                    content = { padding ->
                        DiaryCollectionsPaneContent(
                            showingDetail = isDetail,
                            isOwner = isOwner,
                            scope = scope,
                            repository = repository,
                            context = context,
                            currentDetail = listDetail,
                            pageState = page,
                            displayedDetailState = displayedDetail,
                            detailState = detail,
                            detailRequestOidState = detailRequestOid,
                            detailLoadingState = detailLoading,
                            detailLoadErrorState = detailLoadError,
                            editingState = editing,
                            prefillTitleState = prefillTitle,
                            showEditorState = showEditor,
                            showLimitState = showLimit,
                            showReorderState = showReorder,
                            showAddDiariesState = showAddDiaries,
                            loadingState = loading
                        )(padding)
                    }
                )
            }
            CollectionsNavScreen.Manage -> {
                // Manage needs a displayed collection; when displayedDetail is null, for example
                // before any detail was opened, there is nothing to manage and the placeholder is
                // drawn instead.
                val collection = displayedDetail.value
                if (collection != null) {
                    // The close lambda is remembered without keys, so the same instance survives
                    // recompositions; the update lambda is re-created only when scope, repository,
                    // listOwnerOid or context change, while the MutableState fields it writes stay
                    // the same objects for the life of this instance.
                    AddDiariesToCollectionScreen(
                        repository,
                        collection,
                        remember { { showAddDiaries.value = false } },
                        remember(scope, repository, listOwnerOid, context) {
                            { updated: DiaryCollection ->
                                displayedDetail.value = updated
                                // Both displayedDetail and detail take the updated collection so
                                // the header, pane and manage screen agree on it; the manage
                                // screen is then closed and loadList runs with the shared loading
                                // and page states.
                                detail.value = updated
                                showAddDiaries.value = false
                                loadList(scope, repository, listOwnerOid, loading, page, context)
                            }
                        }
                    )
                } else {
                    // Nothing to manage yet: keep an empty placeholder filling the screen
                    Box(Modifier.fillMaxSize())
                }
            }
        }
    }
}
