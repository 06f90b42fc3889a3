/*
 * Runs the collections feature for one owner: a shelf of collections, a collection's detail, an
 * add-diaries screen and the dialogs around them. DiaryCollectionsRoute keeps all screen state in
 * MutableState holders. It passes these holders, not their values, to helpers such as loadList,
 * fetchDetail, closeDetail and startCreate, which change them from coroutines. The screen on show
 * is derived from detail and showAddDiaries, and AnimatedContent switches between screens. Detail
 * loads are guarded by detailRequestOid, so only the newest request may write its result. The
 * editor and reorder dialogs copy their starting values once and write back through repository
 * calls.
 */
package sg.weltevio.next.ui.screens

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import coil.compose.AsyncImage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import sg.weltevio.next.data.api.NetworkModule
import sg.weltevio.next.data.model.MembershipEntrySource
import sg.weltevio.next.data.repository.DiaryRepository
import sg.weltevio.next.domain.model.Diary
import sg.weltevio.next.domain.model.DiaryCollection
import sg.weltevio.next.domain.model.DiaryCollectionPage
import sg.weltevio.next.domain.model.LocalMedia
import sg.weltevio.next.ui.components.CollectionLimitDialog
import sg.weltevio.next.ui.components.CollectionVisitorVisibilityDialog
import sg.weltevio.next.ui.components.ImagePickerActivity
import sg.weltevio.next.ui.components.PermissionPurposeDialog
import sg.weltevio.next.ui.icons.AppIcon
import sg.weltevio.next.ui.icons.AppIcons
import sg.weltevio.next.ui.theme.wqyMicrohei

/**
 * Collections of one owner (the user's own when ownerOid is null): the shelf, one collection's
 * diaries, and adding diaries to it. An open collection is `detail`; `displayedDetail` is what the
 * detail screen draws, which stays set while the screen animates out. collectionOid opens that
 * collection once its detail has loaded.
 */
@Composable
fun DiaryCollectionsRoute(
    diaryRepository: DiaryRepository,
    ownerOid: String?,
    collectionOid: String?,
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val haptic = LocalHapticFeedback.current
    // An empty string stands for the user's own shelf; loadList turns a blank owner back into null
    // for the repository.
    val listOwnerOid = ownerOid.orEmpty()
    // With no cached user, any non-null ownerOid is treated as someone else's shelf.
    val isOwner = ownerOid == null || ownerOid == diaryRepository.userStore.cachedUser?.oid
    val page = remember { mutableStateOf<DiaryCollectionPage?>(null) }
    val loading = remember { mutableStateOf(false) }
    val detail = remember { mutableStateOf<DiaryCollection?>(null) }
    val displayedDetail = remember { mutableStateOf<DiaryCollection?>(null) }
    // Holds the oid of the newest detail request. fetchDetail compares against it when a result
    // returns, and closeDetail clears it.
    val detailRequestOid = remember { mutableStateOf<String?>(null) }
    val detailLoading = remember { mutableStateOf(false) }
    val detailLoadError = remember { mutableStateOf<String?>(null) }
    val showAddDiaries = remember { mutableStateOf(false) }
    val showProInfo = remember { mutableStateOf(false) }
    val editing = remember { mutableStateOf<DiaryCollection?>(null) }
    val showEditor = remember { mutableStateOf(false) }
    val prefillTitle = remember { mutableStateOf<String?>(null) }
    val showLimit = remember { mutableStateOf(false) }
    val showReorder = remember { mutableStateOf(false) }
    val pendingDelete = remember { mutableStateOf<DiaryCollection?>(null) }

    // This runs again only when the owner changes. A requested collectionOid is fetched without
    // openDetail, so detail stays null and the shelf shows until that load succeeds. A failed load
    // sets only detailLoadError.
    LaunchedEffect(listOwnerOid) {
        loadList(scope, diaryRepository, listOwnerOid, loading, page, context)
        collectionOid?.let {
            fetchDetail(scope, detailRequestOid, detailLoading, detailLoadError, diaryRepository, displayedDetail, detail, context, it)
        }
    }

    // Back closes the add-diaries screen first, then the open collection, then the screen.
    BackHandler(enabled = detail.value != null) {
        if (showAddDiaries.value) {
            showAddDiaries.value = false
        } else {
            // displayedDetail is left alone, so the detail screen still has a collection to draw
            // while it animates out.
            closeDetail(detailRequestOid, detailLoading, detailLoadError, detail)
        }
    }

    // A null detail wins over the other cases, so the shelf shows even if showAddDiaries is still
    // set.
    val targetScreen = when {
        detail.value == null -> CollectionsNavScreen.List
        showAddDiaries.value -> CollectionsNavScreen.Manage
        else -> CollectionsNavScreen.Detail
    }
    // Rebuilt on every composition with the current holders. AnimatedContent calls it with the
    // screen being drawn, which during a transition may be the outgoing one.
    val navContent = CollectionsNavContent(
        diaryRepository, scope, listOwnerOid, context, displayedDetail, showAddDiaries, detail, loading, page,
        isOwner, onBack, haptic, showProInfo, detailRequestOid, detailLoading, detailLoadError, editing,
        showEditor, prefillTitle, showLimit, showReorder
    )
    AnimatedContent(targetState = targetScreen, label = "collections") { screen ->
        navContent(this, screen)
    }

    // Each dialog is shown by its own flag or pending value and closes when that is cleared.
    if (showEditor.value) {
        CollectionEditorDialog(
            diaryRepository, scope, context, listOwnerOid, page, editing, prefillTitle, showEditor, loading, detail,
            displayedDetail, detailRequestOid, detailLoading, detailLoadError, pendingDelete
        )
    }
    if (showReorder.value) {
        CollectionReorderDialog(diaryRepository, context, page, showReorder)
    }
    // Confirming goes through CollectionActionButton, while cancelling or dismissing only clears
    // pendingDelete.
    pendingDelete.value?.let { collection ->
        AlertDialog(
            onDismissRequest = { pendingDelete.value = null },
            title = { Text("删除合集「${collection.title}」？", fontFamily = wqyMicrohei) },
            text = { Text("合集里的动态不会被删除，只会移出合集。", fontFamily = wqyMicrohei) },
            confirmButton = {
                CollectionActionButton(
                    scope, diaryRepository, collection, listOwnerOid, context, detail, pendingDelete, loading, page
                )
            },
            dismissButton = { TextButton(onClick = { pendingDelete.value = null }) { Text("取消") } }
        )
    }
    // Unlocking closes the limit dialog first, then opens the Pro screen tagged with the
    // collections entry source.
    if (showLimit.value) {
        CollectionLimitDialog(
            onDismiss = { showLimit.value = false },
            onUnlock = {
                showLimit.value = false
                ProActivity.open(context, MembershipEntrySource.PROFILE_COLLECTIONS)
            }
        )
    }
    if (showProInfo.value) {
        AlertDialog(
            onDismissRequest = { showProInfo.value = false },
            title = { Text("动态合集", fontFamily = wqyMicrohei) },
            text = {
                Text(
                    "把动态按主题收进合集。PRO 可以创建更多合集，设置访客可见，并自定义合集封面。",
                    fontFamily = wqyMicrohei
                )
            },
            confirmButton = { TextButton(onClick = { showProInfo.value = false }) { Text("知道了") } }
        )
    }
}

/** Loads the owner's shelf; a blank owner is the user's own. */
internal fun loadList(
    scope: CoroutineScope,
    repository: DiaryRepository,
    listOwnerOid: String,
    loading: MutableState<Boolean>,
    page: MutableState<DiaryCollectionPage?>,
    context: Context,
) {
    // A failed load shows a toast and keeps the previous page; loading is cleared after either
    // outcome.
    scope.launch {
        loading.value = true
        repository.listDiaryCollections(listOwnerOid.ifBlank { null })
            .onSuccess { page.value = it }
            .onFailure { Toast.makeText(context, it.message ?: "合集加载失败", Toast.LENGTH_SHORT).show() }
        loading.value = false
    }
}

/** Opens a collection at once with what the list knows, then loads its diaries. */
internal fun openDetail(
    displayedDetail: MutableState<DiaryCollection?>,
    detail: MutableState<DiaryCollection?>,
    scope: CoroutineScope,
    detailRequestOid: MutableState<String?>,
    detailLoading: MutableState<Boolean>,
    detailLoadError: MutableState<String?>,
    repository: DiaryRepository,
    context: Context,
    collection: DiaryCollection,
) {
    // Both holders take the list's entry at once, so the detail opens without waiting. fetchDetail
    // later replaces them with the loaded collection.
    displayedDetail.value = collection
    detail.value = collection
    fetchDetail(scope, detailRequestOid, detailLoading, detailLoadError, repository, displayedDetail, detail, context, collection.oid)
}

/**
 * Loads one collection's detail. Only the latest request may write: a result that arrives after
 * another collection was opened, or after the detail was closed, is dropped.
 */
internal fun fetchDetail(
    scope: CoroutineScope,
    detailRequestOid: MutableState<String?>,
    detailLoading: MutableState<Boolean>,
    detailLoadError: MutableState<String?>,
    repository: DiaryRepository,
    displayedDetail: MutableState<DiaryCollection?>,
    detail: MutableState<DiaryCollection?>,
    context: Context,
    collectionOid: String,
) {
    // The request oid is set before the launch, so any open or close during the call changes it
    // and the result is then ignored.
    detailRequestOid.value = collectionOid
    detailLoading.value = true
    detailLoadError.value = null
    scope.launch {
        val result = repository.diaryCollectionDetail(collectionOid)
        // A stale result returns before touching detailLoading, leaving that flag to the newer
        // request or to closeDetail.
        if (detailRequestOid.value != collectionOid) return@launch
        result
            .onSuccess {
                // Success replaces both holders. This is also how a collection requested by
                // collectionOid becomes visible, since detail was null until now.
                displayedDetail.value = it
                detail.value = it
            }
            .onFailure { detailLoadError.value = it.message ?: "合集加载失败" }
        // Cleared after either success or failure, but only for the current request.
        detailLoading.value = false
    }
}

/** Leaves the open collection; a request still running for it is ignored when it returns. */
internal fun closeDetail(
    detailRequestOid: MutableState<String?>,
    detailLoading: MutableState<Boolean>,
    detailLoadError: MutableState<String?>,
    detail: MutableState<DiaryCollection?>,
) {
    // Nulling the request oid makes any pending fetchDetail result stale, so it cannot reopen the
    // detail.
    detailRequestOid.value = null
    detailLoading.value = false
    detailLoadError.value = null
    detail.value = null
}

/** Opens the editor for a new collection, or the limit dialog when no more may be created. */
internal fun startCreate(
    context: Context,
    page: MutableState<DiaryCollectionPage?>,
    editing: MutableState<DiaryCollection?>,
    prefillTitle: MutableState<String?>,
    showEditor: MutableState<Boolean>,
    showLimit: MutableState<Boolean>,
    title: String,
) {
    // Until the page is loaded nothing is known about the limit, so the user gets a toast and no
    // editor.
    val current = page.value
    if (current == null) {
        Toast.makeText(context, "合集加载中", Toast.LENGTH_SHORT).show()
        return
    }
    // When canCreate is false, the limit dialog opens instead of the editor.
    if (!current.canCreate) {
        showLimit.value = true
        return
    }
    // A null editing value tells the editor to create rather than edit. The given title only seeds
    // the title field.
    editing.value = null
    prefillTitle.value = title
    showEditor.value = true
}

/** Width to height of a collection's book cover. */
internal const val CollectionBookAspectRatio = 0.72f

/** Label of the shelf's reorder button. */
internal fun collectionsLambda11(): @Composable RowScope.() -> Unit = {
    Text("调整顺序", fontFamily = wqyMicrohei)
}

/**
 * The shelf: a two-column grid of books, under the owner's header. An empty shelf says so and,
 * for the owner, offers to open the first collection.
 */
@Composable
internal fun CollectionList(
    page: DiaryCollectionPage?,
    isOwner: Boolean,
    onOpen: (DiaryCollection) -> Unit,
    onCreate: (String) -> Unit,
    onReorder: () -> Unit,
) {
    // A page that has not loaded yet gives an empty list. No empty-state item appears, because
    // that item also needs the page to be set.
    val collections = page?.collections.orEmpty()
    LazyVerticalGrid(
        columns = GridCells.Fixed(2),
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(start = 20.dp, top = 8.dp, end = 20.dp, bottom = 96.dp),
        verticalArrangement = Arrangement.spacedBy(20.dp),
        horizontalArrangement = Arrangement.spacedBy(18.dp)
    ) {
        // The header spans both columns and appears only for the owner, and only once the page has
        // loaded.
        if (isOwner && page != null) {
            item(span = { GridItemSpan(maxLineSpan) }) { CollectionListHeader(page, onReorder)(this) }
        }
        // The keys are collection oids, which the grid needs to be unique.
        items(collections.size, key = { collections[it].oid }) { index ->
            CollectionBookCardItem(collections, isOwner, onOpen)(this, index)
        }
        if (page != null && collections.isEmpty()) {
            item(span = { GridItemSpan(maxLineSpan) }) {
                Column(
                    modifier = Modifier.fillMaxWidth().padding(top = 48.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text(
                        if (isOwner) "还没有合集" else "TA 还没有公开的合集",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontFamily = wqyMicrohei
                    )
                    if (isOwner) {
                        Spacer(Modifier.height(14.dp))
                        // The empty shelf's button passes an empty title, so the editor opens with
                        // a blank title field.
                        Button(onClick = { onCreate("") }) { Text("开一格", fontFamily = wqyMicrohei) }
                    }
                }
            }
        }
    }
}

/** One collection as a book: its cover (or a plain spine colour), title and count. */
@Composable
internal fun CollectionBookCard(col: DiaryCollection, isOwner: Boolean, onOpen: (DiaryCollection) -> Unit) {
    val primary = MaterialTheme.colorScheme.primary
    // The whole book, cover and text together, is one click target.
    Column(modifier = Modifier.clickable { onOpen(col) }) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(CollectionBookAspectRatio)
                .clip(RoundedCornerShape(topStart = 4.dp, bottomStart = 4.dp, topEnd = 14.dp, bottomEnd = 14.dp))
                .background(primary.copy(alpha = 0.12f)),
            contentAlignment = Alignment.Center
        ) {
            // With no cover path, the tinted spine shows an icon instead of an image.
            val cover = col.cover?.path?.let { NetworkModule.resolveMediaUrl(it) }
            if (cover != null) {
                // Crop scales the image to fill the book's fixed shape, trimming whatever does not
                // fit.
                AsyncImage(model = cover, contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
            } else {
                AppIcon(AppIcons.Collection, contentDescription = null, modifier = Modifier.size(28.dp), tint = primary.copy(alpha = 0.7f))
            }
        }
        Spacer(Modifier.height(8.dp))
        // Long titles stop at two lines so the books in a row keep similar heights.
        Text(col.title, fontSize = 15.sp, fontWeight = FontWeight.Bold, maxLines = 2, fontFamily = wqyMicrohei)
        // Only the owner is told which collections visitors can see.
        val count = if (isOwner) {
            "${col.diaryCount} 条 · ${if (col.visibleToVisitors) "访客可见" else "仅自己可见"}"
        } else {
            "${col.diaryCount} 条"
        }
        Text(count, fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant, fontFamily = wqyMicrohei)
    }
}

/** The owner's button for a new collection, with the places left when there is a limit. */
@Composable
internal fun OpenShelfButton(remaining: Int?, onClick: () -> Unit) {
    ExtendedFloatingActionButton(onClick = onClick, modifier = Modifier.navigationBarsPadding()) {
        AppIcon(AppIcons.Add, contentDescription = null, modifier = Modifier.size(18.dp))
        Spacer(Modifier.size(6.dp))
        // A null remaining shows no count, which is the case where no limit applies.
        Text(if (remaining != null) "新建合集（还可建 $remaining 个）" else "新建合集", fontFamily = wqyMicrohei)
    }
}

/**
 * One collection: its header, then its diaries, or an error with retry, or the empty state. A
 * finished edit of one of its diaries reloads the collection.
 */
@Composable
internal fun CollectionDetail(
    collection: DiaryCollection,
    canManage: Boolean,
    isPro: Boolean,
    detailLoading: Boolean,
    loadError: String?,
    repository: DiaryRepository,
    onAddDiaries: () -> Unit,
    onRetry: () -> Unit,
    onOpenDiary: (Diary) -> Unit,
    onUpdated: (DiaryCollection) -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // One holder serves the whole list and is handed to every diary item.
    val editingDiaryOid = remember { mutableStateOf<String?>(null) }
    // Any RESULT_OK from the edit activity reloads the whole collection through onRetry; other
    // results change nothing.
    val editDiaryLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == Activity.RESULT_OK) onRetry()
    }
    val diaries = collection.diaries
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 32.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        // The count header is always the first item, whatever the load state.
        item { with(CollectionDetailCountItem(collection, canManage)) { Content() } }
        when {
            // The cases are checked in order. Diaries already present stay on screen even during a
            // reload or after a failed one. The error shows before the spinner. The empty state
            // appears only when nothing is loading and no error is set.
            diaries.isNotEmpty() -> items(diaries.size, key = { diaries[it].oid }) { index ->
                CollectionDetailItem(
                    diaries, canManage, repository, collection, onUpdated, scope, context, editDiaryLauncher,
                    isPro, onOpenDiary, editingDiaryOid
                )(this, index)
            }
            loadError != null -> item { with(CollectionDetailErrorItem(loadError, onRetry)) { Content() } }
            detailLoading -> item {
                Box(Modifier.fillMaxWidth().padding(vertical = 40.dp), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(Modifier.size(28.dp))
                }
            }
            else -> item { with(CollectionDetailEmptyItem(canManage, onAddDiaries)) { Content() } }
        }
    }
}

/**
 * Editor for a new collection (editing is null) or an existing one: title, description, visitor
 * visibility and cover. Delete is offered for an existing collection and goes through the delete
 * confirmation.
 */
@Composable
private fun CollectionEditorDialog(
    repository: DiaryRepository,
    scope: CoroutineScope,
    context: Context,
    listOwnerOid: String,
    page: MutableState<DiaryCollectionPage?>,
    editing: MutableState<DiaryCollection?>,
    prefillTitle: MutableState<String?>,
    showEditor: MutableState<Boolean>,
    loading: MutableState<Boolean>,
    detail: MutableState<DiaryCollection?>,
    displayedDetail: MutableState<DiaryCollection?>,
    detailRequestOid: MutableState<String?>,
    detailLoading: MutableState<Boolean>,
    detailLoadError: MutableState<String?>,
    pendingDelete: MutableState<DiaryCollection?>,
) {
    // A null editing value means a new collection.
    val collection = editing.value
    val isPro = page.value?.isPro == true
    // These fields are remembered without keys, so they take their starting values once when the
    // dialog opens. They are not reset if editing or the prefill changes while it is open.
    val title = remember { mutableStateOf(collection?.title ?: prefillTitle.value.orEmpty()) }
    val description = remember { mutableStateOf(collection?.description.orEmpty()) }
    val isPublic = remember { mutableStateOf(collection?.visibleToVisitors == true) }
    val showVisitorPrompt = remember { mutableStateOf(false) }
    val uploadingCover = remember { mutableStateOf(false) }
    val showCoverPermissionPurposeDialog = remember { mutableStateOf(false) }
    val localCoverUri = remember { mutableStateOf<Uri?>(null) }
    // The cover state starts from the existing cover. coverChanged and coverOid go to the save
    // button, whose callback forwards the cover values to saveDiaryCollectionEdit.
    val coverRemotePath = remember { mutableStateOf(collection?.cover?.path) }
    val uploadProgress = remember { mutableFloatStateOf(0f) }
    // This goes to the cancel button together with the scope and the repository.
    val sessionUploadedCoverOid = remember { mutableStateOf<String?>(null) }
    val coverOid = remember { mutableStateOf(collection?.cover?.oid) }
    val coverChanged = remember { mutableStateOf(false) }
    // The first image found across the collection's diaries in order, or null for a new collection
    // or one whose diaries have no images.
    val firstImage = collection?.diaries?.firstNotNullOfOrNull { it.images.firstOrNull() }
    val onOpenPro = { ProActivity.open(context, MembershipEntrySource.PROFILE_COLLECTIONS) }

    // The picker returns LocalMedia in a list extra, and only the first item of an OK result is
    // used. A cancelled or empty result leaves the cover as it was.
    val coverPicker = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        @Suppress("DEPRECATION")
        val media = result.data?.getParcelableArrayListExtra<LocalMedia>(ImagePickerActivity.EXTRA_RESULT_MEDIA)?.firstOrNull()
        if (result.resultCode == Activity.RESULT_OK && media != null) {
            // The local uri shows the chosen image right away while the upload runs. Progress is
            // reset to 0, and uploadingCover makes openCoverPicker ignore further taps.
            localCoverUri.value = media.uri
            uploadProgress.floatValue = 0f
            uploadingCover.value = true
            scope.launch {
                uploadCollectionCover(
                    context, media, repository, uploadProgress, scope, sessionUploadedCoverOid, coverOid,
                    coverRemotePath, localCoverUri, coverChanged, uploadingCover
                )
            }
        }
    }
    // A refused permission ends the attempt without any message.
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) coverPicker.launch(coverPickerIntent(context))
    }

    // An empty onDismissRequest keeps outside taps and back from closing the editor, so only its
    // buttons close it. Delete is offered only for an existing collection: it closes the editor
    // and sets pendingDelete, which brings up the delete confirmation.
    AlertDialog(
        onDismissRequest = {},
        title = { Text(if (collection == null) "新建合集" else "编辑合集", fontFamily = wqyMicrohei) },
        text = {
            CollectionEditorDialogContent(
                title, description,
                collection?.let { { showEditor.value = false; pendingDelete.value = it } },
                isPro, isPublic, onOpenPro, showVisitorPrompt, context, coverPicker, uploadingCover,
                showCoverPermissionPurposeDialog, localCoverUri, coverRemotePath, uploadProgress, firstImage,
                sessionUploadedCoverOid, scope, repository, coverOid, coverChanged
            )
        },
        confirmButton = {
            CollectionEditorSaveButton(
                title,
                sessionUploadedCoverOid,
                { newTitle, newDescription, newIsPublic, newCoverChanged, newCoverOid ->
                    scope.launch {
                        // Saving runs in the route's scope, so it is not cancelled when the editor
                        // leaves the screen.
                        saveDiaryCollectionEdit(
                            repository, newTitle, newDescription, newIsPublic, newCoverChanged, newCoverOid, editing,
                            showEditor, scope, listOwnerOid, loading, page, context, detail, displayedDetail,
                            detailRequestOid, detailLoading, detailLoadError
                        )
                    }
                },
                description, isPublic, coverChanged, coverOid, uploadingCover
            )()
        },
        dismissButton = {
            CollectionEditorCancelButton(sessionUploadedCoverOid, scope, repository, { showEditor.value = false }, uploadingCover)()
        }
    )
    if (showVisitorPrompt.value) {
        CollectionVisitorVisibilityDialog(
            onDismiss = { showVisitorPrompt.value = false },
            onUnlock = {
                showVisitorPrompt.value = false
                onOpenPro()
            }
        )
    }
    if (showCoverPermissionPurposeDialog.value) {
        // Confirming closes the purpose dialog first and then asks the system for the image
        // permission that fits the platform level.
        PermissionPurposeDialog(
            purpose = "用于从相册选择合集封面。",
            onConfirm = {
                showCoverPermissionPurposeDialog.value = false
                permissionLauncher.launch(imagePermission())
            },
            onDismiss = { showCoverPermissionPurposeDialog.value = false }
        )
    }
}

/**
 * Opens the album for a cover: Pro only, one upload at a time, and only with album access; without
 * it the purpose of the request is explained first.
 */
internal fun openCoverPicker(
    isPro: Boolean,
    onOpenPro: () -> Unit,
    context: Context,
    coverPicker: ManagedActivityResultLauncher<Intent, ActivityResult>,
    uploadingCover: MutableState<Boolean>,
    showPermissionPurposeDialog: MutableState<Boolean>,
) {
    // The checks run in order. Non-Pro users are sent to Pro, a running upload makes the tap do
    // nothing, and missing album access shows the purpose dialog before any system prompt.
    if (!isPro) {
        onOpenPro()
        return
    }
    if (uploadingCover.value) return
    if (ContextCompat.checkSelfPermission(context, imagePermission()) != PackageManager.PERMISSION_GRANTED) {
        showPermissionPurposeDialog.value = true
        return
    }
    coverPicker.launch(coverPickerIntent(context))
}

/**
 * From TIRAMISU on, images need READ_MEDIA_IMAGES; earlier levels use READ_EXTERNAL_STORAGE.
 */
private fun imagePermission(): String = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
    Manifest.permission.READ_MEDIA_IMAGES
} else {
    Manifest.permission.READ_EXTERNAL_STORAGE
}

/** One image, cropped to the book's shape. */
private fun coverPickerIntent(context: Context): Intent =
    Intent(context, ImagePickerActivity::class.java)
        .putExtra(ImagePickerActivity.EXTRA_MAX_SELECT, 1)
        .putExtra(ImagePickerActivity.EXTRA_ENABLE_CROP, true)
        .putExtra(ImagePickerActivity.EXTRA_CROP_ASPECT_RATIO_X, 18)
        .putExtra(ImagePickerActivity.EXTRA_CROP_ASPECT_RATIO_Y, 25)
        .putExtra(ImagePickerActivity.EXTRA_CROP_TITLE, "裁切封面")

/** The owner's order of the shelf, moved one place at a time and saved as a whole. */
@Composable
private fun CollectionReorderDialog(
    repository: DiaryRepository,
    context: Context,
    page: MutableState<DiaryCollectionPage?>,
    showReorder: MutableState<Boolean>,
) {
    // The scope belongs to the dialog, so leaving composition cancels a save that is still
    // running.
    val scope = rememberCoroutineScope()
    val collections = page.value?.collections.orEmpty()
    // Remembered without keys, the order is copied once when the dialog opens, and moves stay
    // local until saved.
    val ordered = remember { mutableStateOf(collections) }
    val savingOrder = remember { mutableStateOf(false) }
    // While saving, outside taps and both buttons are disabled, so the dialog cannot close in the
    // middle of a save.
    AlertDialog(
        onDismissRequest = { if (!savingOrder.value) showReorder.value = false },
        title = { Text("调整顺序", fontFamily = wqyMicrohei) },
        text = {
            LazyColumn {
                // Items are keyed by oid, so a moved collection keeps its identity in the list.
                items(ordered.value.size, key = { ordered.value[it].oid }) { index ->
                    CollectionOrderItem(ordered.value, ordered, savingOrder.value)(this, index)
                }
            }
        },
        confirmButton = {
            TextButton(
                enabled = !savingOrder.value,
                onClick = {
                    scope.launch { saveCollectionOrder(repository, ordered.value, savingOrder, page, showReorder, context) }
                }
            ) { Text("保存") }
        },
        dismissButton = {
            TextButton(enabled = !savingOrder.value, onClick = { showReorder.value = false }) { Text("取消") }
        }
    )
}
