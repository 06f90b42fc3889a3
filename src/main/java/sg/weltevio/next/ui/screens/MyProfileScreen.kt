/*
 * Builds the signed-in user's own profile screen and the pieces drawn inside it. MyProfileScreen
 * collects repository flows, holds the local UI flags and picker launchers, and hands them all to
 * MyProfileScreenBodyContent, whose returned content lambda is drawn over an optional background
 * image. Two snapshotFlow effects watch the list: one records the scroll position for the current
 * account, the other asks for the next page of own diaries when the footer becomes visible and
 * loading is allowed. Choosing an image starts with a permission check: with read access a picker
 * opens at once, otherwise a purpose dialog runs first and the permission result routes to the
 * avatar, home or profile picker according to the pending flags. The helper composables draw diary
 * rows with visibility break lines, the empty and footer states, top bar buttons, entry cards and
 * the paged album grid.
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
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import coil.compose.AsyncImage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody
import sg.weltevio.next.data.api.NetworkModule
import sg.weltevio.next.data.local.AppThemeMode
import sg.weltevio.next.data.local.ThemeStore
import sg.weltevio.next.data.repository.AuthRepository
import sg.weltevio.next.data.repository.ChatRepository
import sg.weltevio.next.data.repository.DiaryRepository
import sg.weltevio.next.domain.model.Diary
import sg.weltevio.next.domain.model.DiaryImage
import sg.weltevio.next.domain.model.LocalMedia
import sg.weltevio.next.domain.model.ProfileVisibility
import sg.weltevio.next.domain.model.User
import sg.weltevio.next.ui.components.DiaryCard
import sg.weltevio.next.ui.components.ImagePickerActivity
import sg.weltevio.next.ui.components.PermissionPurposeDialog
import sg.weltevio.next.ui.icons.AppIcon
import sg.weltevio.next.ui.icons.AppIcons
import sg.weltevio.next.ui.icons.LucidIcon
import sg.weltevio.next.ui.theme.wqyMicrohei

/**
 * 我的主页：首页「我的」标签（[isTopLevel]）和 [ProfileActivity] 共用。内容由
 * [MyProfileScreenBodyContent] 画出，这里持有它的状态、加载和图片选择。
 *
 * @param onBack 非一级页时的返回；一级页不显示返回
 * @param settingsRequested 首页「更多设置」置 true，打开设置入口面板后复位
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MyProfileScreen(
    authRepository: AuthRepository,
    diaryRepository: DiaryRepository,
    chatRepository: ChatRepository,
    onBack: (() -> Unit)?,
    onUserClick: (String) -> Unit,
    onDiaryClick: (String) -> Unit,
    isTopLevel: Boolean = false,
    onNavigateToSettings: (() -> Unit)? = null,
    onNavigateToPrivacySettings: (() -> Unit)? = null,
    settingsRequested: MutableState<Boolean>? = null,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val haptic = LocalHapticFeedback.current
    // Read from ThemeStore during composition, so a change to the setting recomposes this screen
    // and passes the new value down.
    val hapticEnabled = ThemeStore.hapticEnabled.value
    val clipboardManager = LocalClipboardManager.current
    val density = LocalDensity.current

    // Both flows start from the repositories' cached values, so the first frame shows the last
    // known user and diaries before any emission arrives.
    val user = authRepository.currentUser.collectAsState(initial = authRepository.getCachedCurrentUser())
    val socialEnabled = authRepository.socialEnabled.collectAsState(initial = false)
    val diaries = diaryRepository.allDiaries.collectAsState(initial = diaryRepository.getCachedDiaries())
    val diaryPagination = diaryRepository.ownDiaryPagination.collectAsState()
    // Resolves the app theme mode to a single dark or light flag; only SYSTEM consults the device
    // setting.
    val isAppDark = when (ThemeStore.appThemeMode.value) {
        AppThemeMode.SYSTEM -> isSystemInDarkTheme()
        AppThemeMode.LIGHT -> false
        AppThemeMode.DARK -> true
    }
    // The status bar inset arrives in pixels and is converted to dp with the current density.
    val topInset = with(density) { WindowInsets.statusBars.getTop(this).toDp() }
    val profileBackgroundSize = 300.dp
    val avatarSize = 80.dp

    val showSettingsEntrySheet = remember { mutableStateOf(false) }
    val showSearchSheet = remember { mutableStateOf(false) }
    val showAvatarDialog = remember { mutableStateOf(false) }
    val showEditSheet = remember { mutableStateOf(false) }
    val showUserNumberDialog = remember { mutableStateOf(false) }
    val showAlbumSheet = remember { mutableStateOf(false) }
    val showInviteCodeDialog = remember { mutableStateOf(false) }
    val isDiaryInitialLoading = remember { mutableStateOf(false) }
    val loadMoreError = remember { mutableStateOf<String?>(null) }
    val isPaginationRefreshing = remember { mutableStateOf(false) }
    val paginationRetryNeedsRefresh = remember { mutableStateOf(false) }
    val isLoadingMore = remember { mutableStateOf(false) }
    // Read once, when this composable first enters composition; it seeds the album holders below
    // so a reopened screen can show the album without waiting for a request.
    val cachedAlbum = remember { diaryRepository.getCachedAlbumImagePage() }
    val pagedAlbumImages = remember { mutableStateOf(cachedAlbum?.images.orEmpty()) }
    // True only when a cached album page existed, which decides whether the server total or the
    // local list size is shown.
    val hasLoadedAlbumPage = remember { mutableStateOf(cachedAlbum != null) }
    val albumTotalCount = remember { mutableIntStateOf(cachedAlbum?.total ?: 0) }
    val albumHasMore = remember { mutableStateOf(cachedAlbum?.hasMore ?: false) }
    val isAlbumPageLoading = remember { mutableStateOf(false) }
    val albumNextOffset = remember { mutableIntStateOf(cachedAlbum?.nextOffset ?: 0) }
    val isUploadingProfileBackground = remember { mutableStateOf(false) }
    val isUploadingHomeBackground = remember { mutableStateOf(false) }
    val isUploadingAvatar = remember { mutableStateOf(false) }
    val pendingPickerForHome = remember { mutableStateOf(false) }
    val pendingAvatarPicker = remember { mutableStateOf(false) }
    val showImagePermissionPurposeDialog = remember { mutableStateOf(false) }
    val albumImages = pagedAlbumImages.value
    // Before any page has loaded, the count is the local list size; afterwards it is the server
    // total. For example, with a cached page of 30 images and a total of 120, the screen shows 120
    // rather than 30.
    val displayedAlbumTotal = if (hasLoadedAlbumPage.value) albumTotalCount.intValue else albumImages.size

    // Appends the next page; after a failed first load the retry refreshes instead.
    val currentLoadNextOwnDiaryPage = rememberUpdatedState<suspend () -> Unit> {
        // This guard stops two loads from overlapping, because both the footer trigger and the
        // footer's retry button call this lambda.
        if (!isLoadingMore.value) {
            isLoadingMore.value = true
            loadMoreError.value = null
            // The error is recorded only on failure and the flag is cleared only on success, so a
            // failed refresh keeps the next retry a refresh as well.
            val result = if (paginationRetryNeedsRefresh.value) {
                diaryRepository.refreshOwnDiaries(true)
            } else {
                diaryRepository.loadMoreOwnDiaries()
            }
            result
                .onSuccess { paginationRetryNeedsRefresh.value = false }
                .onFailure { loadMoreError.value = it.message ?: "动态加载失败，请重试" }
            // The loading flag is lowered after either outcome, which lets the footer switch from
            // the spinner to the error text or back to empty.
            isLoadingMore.value = false
        }
    }

    // Receives the same state holders that the body reads, so whatever it writes to the loading
    // flags, errors and album page shows up on screen.
    MyProfileScreenLoadEffect(
        diaryRepository = diaryRepository,
        authRepository = authRepository,
        isDiaryInitialLoading = isDiaryInitialLoading,
        isPaginationRefreshing = isPaginationRefreshing,
        loadMoreError = loadMoreError,
        paginationRetryNeedsRefresh = paginationRetryNeedsRefresh,
        pagedAlbumImages = pagedAlbumImages,
        isAlbumPageLoading = isAlbumPageLoading,
        hasLoadedAlbumPage = hasLoadedAlbumPage,
        albumTotalCount = albumTotalCount,
        albumNextOffset = albumNextOffset,
        albumHasMore = albumHasMore,
    )

    // The list position is kept per account while the process lives.
    val profileScrollKey = user.value?.oid.orEmpty()
    // Keyed on the account oid, so a different account reads its own saved position instead of
    // reusing the previous one.
    val savedPosition = remember(profileScrollKey) { MyProfileScrollMemory.position(profileScrollKey) }
    // The saved index and offset are used only when the list state is first created.
    val listState = rememberLazyListState(savedPosition.index, savedPosition.offset)
    // Rebuilt on every composition. As a set it compares by content, so a reorder of the same
    // diaries does not restart the effect below.
    val diaryOids = diaries.value.map { it.oid }.toSet()
    // Restarts the collector whenever the list state, the account key or the set of diary oids
    // changes, so the collector always has the current key and oids.
    LaunchedEffect(listState, profileScrollKey, diaryOids) {
        // Emits a new value when the first visible index, its offset or the first visible diary
        // key changes. The third field skips items whose key is not a diary oid, such as header
        // and footer rows, and is null when no diary is visible.
        snapshotFlow {
            MyProfileScrollPosition(
                listState.firstVisibleItemIndex,
                listState.firstVisibleItemScrollOffset,
                listState.layoutInfo.visibleItemsInfo.firstOrNull { it.key in diaryOids }?.key as? String,
            )
        }.collect(ScrollPositionCollector(profileScrollKey, diaryOids))
    }
    // The footer loads the next page when it comes into view.
    LaunchedEffect(listState) {
        // Reading the pagination flow and both local flags inside the block means a new trigger is
        // computed whenever any of them changes, not only on scroll.
        snapshotFlow {
            val pagination = diaryPagination.value
            // The next offset and cursor are part of the trigger, so the same footer visibility
            // after a page has arrived still produces a distinct value.
            OwnDiaryPageTrigger(
                footerVisible = listState.layoutInfo.visibleItemsInfo.any { it.key == "own-diary-pagination" },
                nextOffset = pagination.nextOffset,
                nextCursor = pagination.nextCursor,
                canLoad = !isLoadingMore.value && loadMoreError.value == null && pagination.hasMore,
            )
        }.collectOwnDiaryPageRequests { currentLoadNextOwnDiaryPage.value() }
    }
    // Keyed on the request value. The effect resets the flag to false before opening the sheet, so
    // one request opens the sheet once, and the rerun caused by the reset does nothing.
    if (settingsRequested != null) {
        LaunchedEffect(settingsRequested.value) {
            if (settingsRequested.value) {
                settingsRequested.value = false
                showSettingsEntrySheet.value = true
            }
        }
    }

    // A result without RESULT_OK or without media yields null and nothing is uploaded. The upload
    // runs in the composition's coroutine scope, which is cancelled when this screen leaves
    // composition.
    val avatarPickerLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        pickedImageUri(result)?.let { uri ->
            scope.launch {
                uploadPickedImage(context, uri, isUploadingAvatar, "头像更新成功", "头像更新失败") { part ->
                    authRepository.uploadAvatar(part)
                }
            }
        }
    }
    // The home background picker is launched without the crop extras, unlike the avatar and
    // profile pickers, which crop to a square.
    val homePickerLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        pickedImageUri(result)?.let { uri ->
            scope.launch { uploadHomeBackground(context, uri, authRepository, isUploadingHomeBackground) }
        }
    }
    val profilePickerLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        pickedImageUri(result)?.let { uri ->
            scope.launch {
                uploadPickedImage(context, uri, isUploadingProfileBackground, "个人主页背景设置成功", "个人主页背景设置失败") { part ->
                    authRepository.uploadBackground(part, "profile")
                }
            }
        }
    }
    // The avatar flag is read and cleared before branching, so it is consumed even when permission
    // is denied. pendingPickerForHome is not cleared here; the next call to checkAndOpenPicker
    // overwrites it.
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        val forAvatar = pendingAvatarPicker.value
        pendingAvatarPicker.value = false
        if (!granted) {
            Toast.makeText(context, "需要存储权限才能选择图片", Toast.LENGTH_SHORT).show()
        } else if (forAvatar) {
            // Avatar requests take priority: if an avatar pick is pending, the avatar picker opens
            // even when pendingPickerForHome is still true from an earlier background request.
            avatarPickerLauncher.launch(profilePickerIntent(context, "裁切头像"))
        } else if (pendingPickerForHome.value) {
            homePickerLauncher.launch(Intent(context, ImagePickerActivity::class.java).putExtra(ImagePickerActivity.EXTRA_MAX_SELECT, 1))
        } else {
            profilePickerLauncher.launch(profilePickerIntent(context, "裁切个人主页背景"))
        }
    }

    // Returns a content function that is invoked inside the Box below. When the caller passes no
    // navigation callbacks, the defaults open SettingsPageActivity, on its privacy page for the
    // privacy entry.
    val body = MyProfileScreenBodyContent(
        listState = listState,
        profileBackgroundSize = profileBackgroundSize,
        haptic = haptic,
        hapticEnabled = hapticEnabled,
        isTopLevel = isTopLevel,
        topInset = topInset,
        onNavigateToSettings = onNavigateToSettings ?: { SettingsPageActivity.open(context) },
        socialEnabled = socialEnabled,
        user = user,
        context = context,
        onNavigateBack = { onBack?.invoke() },
        isAppDark = isAppDark,
        diaries = diaries,
        displayedAlbumTotal = displayedAlbumTotal,
        scope = scope,
        diaryRepository = diaryRepository,
        onNavigateToPrivacySettings = onNavigateToPrivacySettings
            ?: { SettingsPageActivity.open(context, SettingsPageActivity.Page.PRIVACY) },
        onNavigateToDiaryDetail = onDiaryClick,
        diaryPagination = diaryPagination,
        currentLoadNextOwnDiaryPage = currentLoadNextOwnDiaryPage,
        albumSheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        settingsEntrySheetState = rememberModalBottomSheetState(),
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        avatarPickerLauncher = avatarPickerLauncher,
        avatarSize = avatarSize,
        showSettingsEntrySheet = showSettingsEntrySheet,
        profileTopBarExtraPadding = 8.dp,
        showSearchSheet = showSearchSheet,
        showAvatarDialog = showAvatarDialog,
        showEditSheet = showEditSheet,
        showUserNumberDialog = showUserNumberDialog,
        showAlbumSheet = showAlbumSheet,
        isDiaryInitialLoading = isDiaryInitialLoading,
        loadMoreError = loadMoreError,
        isPaginationRefreshing = isPaginationRefreshing,
        paginationRetryNeedsRefresh = paginationRetryNeedsRefresh,
        pagedAlbumImages = pagedAlbumImages,
        hasLoadedAlbumPage = hasLoadedAlbumPage,
        albumTotalCount = albumTotalCount,
        isLoadingMore = isLoadingMore,
        albumImages = albumImages,
        albumHasMore = albumHasMore,
        isAlbumPageLoading = isAlbumPageLoading,
        albumNextOffset = albumNextOffset,
        homePickerLauncher = homePickerLauncher,
        profilePickerLauncher = profilePickerLauncher,
        isUploadingProfileBackground = isUploadingProfileBackground,
        pendingPickerForHome = pendingPickerForHome,
        showImagePermissionPurposeDialog = showImagePermissionPurposeDialog,
        authRepository = authRepository,
        showInviteCodeDialog = showInviteCodeDialog,
        clipboardManager = clipboardManager,
        isUploadingAvatar = isUploadingAvatar,
        pendingAvatarPicker = pendingAvatarPicker,
    )
    // The background image is placed first and the body after it, so the body's content draws on
    // top of the image.
    Box(modifier = modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
        // The profile background scrolls away with the header.
        val backgroundUrl = user.value?.profileBackgroundPath?.takeIf { it.isNotBlank() }
            ?.let(NetworkModule::resolveMediaUrl)
        // Only a non-blank path is resolved through NetworkModule; a missing or blank path draws
        // no image.
        if (backgroundUrl != null) {
            AsyncImage(
                model = backgroundUrl,
                contentDescription = null,
                contentScale = ContentScale.Crop,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(profileBackgroundSize)
                    .graphicsLayer {
                        // While the first list item is visible, the image shifts up by that item's
                        // scroll offset, so 120 px of scrolling moves it up by 120 px. Once the
                        // first item has scrolled away, it is moved up by its own full height and
                        // is out of view. The reads happen inside the layer block, so scrolling
                        // updates the layer without recomposing.
                        translationY = if (listState.firstVisibleItemIndex == 0) {
                            -listState.firstVisibleItemScrollOffset.toFloat()
                        } else {
                            -size.height
                        }
                    },
            )
        }
        // The body is invoked with zero content padding.
        body(PaddingValues())
    }

    // Confirming the dialog requests the version-specific read permission, and its result callback
    // opens the pending picker. Dismissing it clears only the avatar flag, because the background
    // choice is overwritten on the next request anyway.
    if (showImagePermissionPurposeDialog.value) {
        PermissionPurposeDialog(
            purpose = "用于从你的设备相册中选择图片，设置头像、首页背景或个人主页背景。我们仅会在你主动选择图片时访问对应内容，不会私自读取或上传其他图片。",
            onConfirm = {
                showImagePermissionPurposeDialog.value = false
                permissionLauncher.launch(imageReadPermission())
            },
            onDismiss = {
                showImagePermissionPurposeDialog.value = false
                pendingAvatarPicker.value = false
            },
        )
    }
}

/** From API 33 image reads need READ_MEDIA_IMAGES; older versions use READ_EXTERNAL_STORAGE. */
private fun imageReadPermission(): String =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        Manifest.permission.READ_MEDIA_IMAGES
    } else {
        Manifest.permission.READ_EXTERNAL_STORAGE
    }

/**
 * Compares the current grant state for the same permission that the dialog requests.
 */
private fun hasImageReadPermission(context: Context): Boolean =
    ContextCompat.checkSelfPermission(context, imageReadPermission()) == PackageManager.PERMISSION_GRANTED

/** One picture, cropped square in the picker. */
private fun profilePickerIntent(context: Context, cropTitle: String): Intent =
    Intent(context, ImagePickerActivity::class.java)
        .putExtra(ImagePickerActivity.EXTRA_MAX_SELECT, 1)
        .putExtra(ImagePickerActivity.EXTRA_ENABLE_CROP, true)
        .putExtra(ImagePickerActivity.EXTRA_CROP_ASPECT_RATIO_X, 1)
        .putExtra(ImagePickerActivity.EXTRA_CROP_ASPECT_RATIO_Y, 1)
        .putExtra(ImagePickerActivity.EXTRA_CROP_TITLE, cropTitle)

/**
 * Only a RESULT_OK result is read, and only the first returned media item is used, even if the
 * picker returned more than one.
 */
private fun pickedImageUri(result: ActivityResult): Uri? {
    if (result.resultCode != Activity.RESULT_OK) return null
    val media = result.data?.getParcelableArrayListExtra<LocalMedia>(ImagePickerActivity.EXTRA_RESULT_MEDIA)
    return media?.firstOrNull()?.uri
}

/** Sends the picked image as the "image" part; the flag covers only the network call. */
private suspend fun uploadPickedImage(
    context: Context,
    uri: Uri,
    isUploading: MutableState<Boolean>,
    successText: String,
    failureText: String,
    upload: suspend (MultipartBody.Part) -> Result<String>,
) {
    // A null payload ends the call with a toast before the upload flag is raised, so the spinner
    // never appears for an image that could not be read.
    val payload = prepareBackgroundUpload(context, uri)
    if (payload == null) {
        Toast.makeText(context, "图片读取失败", Toast.LENGTH_SHORT).show()
        return
    }
    // The part name is fixed to "image", and the file name and MIME type come from the prepared
    // payload. An unparsable MIME type gives a body with no content type.
    val part = MultipartBody.Part.createFormData(
        "image",
        payload.fileName,
        payload.bytes.toRequestBody(payload.mimeType.toMediaTypeOrNull()),
    )
    // The flag is raised only around the network call and lowered before the toasts.
    isUploading.value = true
    val result = upload(part)
    isUploading.value = false
    result
        .onSuccess { Toast.makeText(context, successText, Toast.LENGTH_SHORT).show() }
        .onFailure { Toast.makeText(context, "$failureText: ${it.message}", Toast.LENGTH_SHORT).show() }
}

/**
 * 我的页设置入口的背景选择：有相册权限直接打开对应选择器，否则记下是哪一个并先弹用途说明。
 */
internal fun checkAndOpenPicker(
    context: Context,
    homePickerLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    profilePickerLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    pendingPickerForHome: MutableState<Boolean>,
    showImagePermissionPurposeDialog: MutableState<Boolean>,
    isHome: Boolean,
) {
    // Stored before the permission check so that the permission callback knows which background
    // picker to open once access is granted.
    pendingPickerForHome.value = isHome
    // Without read access only the purpose dialog is shown; no picker opens until the permission
    // request returns granted.
    if (!hasImageReadPermission(context)) {
        showImagePermissionPurposeDialog.value = true
    } else if (isHome) {
        homePickerLauncher.launch(Intent(context, ImagePickerActivity::class.java).putExtra(ImagePickerActivity.EXTRA_MAX_SELECT, 1))
    } else {
        profilePickerLauncher.launch(profilePickerIntent(context, "裁切个人主页背景"))
    }
}

/** 头像选择：同上，未授权时记下待开的是头像选择器。 */
internal fun checkAndOpenAvatarPicker(
    context: Context,
    pickerLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    pendingPickerAction: MutableState<Boolean>,
    showPermissionPurposeDialog: MutableState<Boolean>,
) {
    // The pending flag is set only when permission is missing, and the permission callback checks
    // that flag before the background choice.
    if (hasImageReadPermission(context)) {
        pickerLauncher.launch(profilePickerIntent(context, "裁切头像"))
    } else {
        pendingPickerAction.value = true
        showPermissionPurposeDialog.value = true
    }
}

/** 日记列表里的可见范围分界：其后的日记对陌生人或好友不可见。 */
internal enum class ProfileVisibilityBreak(val label: String) {
    STRANGER("以下动态陌生人看不到"),
    FRIEND("以下动态好友也看不到"),
}

/**
 * Where the lines go: the first [strangerVisibleDiaryCount] diaries are open to strangers and the
 * first [friendVisibleDiaryCount] to friends. A limit at or past the end of the list draws no line;
 * when both fall on one index the friend line wins.
 */
internal fun profileVisibilityBreaks(
    diaries: List<Diary>,
    friendVisibleDiaryCount: Int?,
    strangerVisibleDiaryCount: Int?,
): Map<Int, ProfileVisibilityBreak> {
    // Stranger is written first and friend second, so the friend entry replaces the stranger entry
    // at the same index. With 5 diaries, stranger 1 and friend 3 gives lines before diaries 1 and
    // 3, a count of 0 puts a line above the first diary, and a negative count draws nothing.
    val breaks = mutableMapOf<Int, ProfileVisibilityBreak>()
    strangerVisibleDiaryCount?.takeIf { it in diaries.indices }?.let { breaks[it] = ProfileVisibilityBreak.STRANGER }
    friendVisibleDiaryCount?.takeIf { it in diaries.indices }?.let { breaks[it] = ProfileVisibilityBreak.FRIEND }
    return breaks
}

/** 一条自己的日记；若从这里开始可见范围收窄，先画一条分界，点它去隐私设置。 */
@Composable
internal fun LazyItemScope.diaryListItem(
    index: Int,
    diary: Diary,
    diaries: List<Diary>,
    visibilityBreaks: Map<Int, ProfileVisibilityBreak>,
    ownerVisibility: ProfileVisibility?,
    onNavigateToPrivacySettings: () -> Unit,
    scope: CoroutineScope,
    diaryRepository: DiaryRepository,
    context: Context,
    user: State<User?>,
    onNavigateToDiaryDetail: (String) -> Unit,
    socialEnabled: State<Boolean>,
    pagedAlbumImages: MutableState<List<DiaryImage>>,
    hasLoadedAlbumPage: MutableState<Boolean>,
    albumTotalCount: MutableIntState,
) {
    // The break map is keyed by position in the list, so the line appears above the diary at that
    // index.
    val visibilityBreak = visibilityBreaks[index]
    // The edit screen saves into the repository's caches, which the profile list reads.
    val editingDiaryOid = remember { mutableStateOf<String?>(null) }
    val editDiaryLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { editingDiaryOid.value = null }
    // A line is drawn only when the owner's visibility is known and a break falls on this index.
    if (ownerVisibility != null && visibilityBreak != null) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = onNavigateToPrivacySettings)
                .padding(horizontal = 24.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Two weighted thin rules of equal weight split the remaining width evenly around the
            // label.
            Box(modifier = Modifier.weight(1f).height(0.5.dp).background(MaterialTheme.colorScheme.outlineVariant))
            Text(
                text = visibilityBreak.label,
                modifier = Modifier.padding(horizontal = 10.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 12.sp,
                fontFamily = wqyMicrohei,
            )
            Box(modifier = Modifier.weight(1f).height(0.5.dp).background(MaterialTheme.colorScheme.outlineVariant))
        }
    }
    Box(modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) {
        DiaryCard(
            diary = diary,
            onDelete = { diaryOid ->
                scope.launch {
                    // The album state is patched only after a successful delete, only when an
                    // album page has been loaded and only when the diary had images.
                    diaryRepository.deleteDiary(diaryOid)
                        .onSuccess {
                            // The album drops the deleted diary's pictures at once.
                            if (hasLoadedAlbumPage.value && diary.images.isNotEmpty()) {
                                // The total drops by the number of images actually removed from
                                // the loaded page, not by the diary's image count, and never goes
                                // below zero. For example, a diary with 3 images, 2 of them in the
                                // loaded page, and a total of 50 leaves 48.
                                val removed = diary.images.map { it.oid }.toSet()
                                val before = pagedAlbumImages.value.size
                                pagedAlbumImages.value = pagedAlbumImages.value.filterNot { it.oid in removed }
                                albumTotalCount.intValue =
                                    (albumTotalCount.intValue - (before - pagedAlbumImages.value.size)).coerceAtLeast(0)
                            }
                        }
                        .onFailure { Toast.makeText(context, "删除失败: ${it.message}", Toast.LENGTH_SHORT).show() }
                }
            },
            onAudienceChange = { oid, audience ->
                scope.launch {
                    // Only failure is handled here, with a toast; on success nothing in this row
                    // changes the shown audience.
                    diaryRepository.changeDiaryState(oid, audience)
                        .onFailure { Toast.makeText(context, "修改失败: ${it.message}", Toast.LENGTH_SHORT).show() }
                }
            },
            onMoreClick = DiaryEditHandler(editDiaryLauncher, context, editingDiaryOid),
            selectable = user.value?.isPro == true,
            onCardClick = { oid ->
                scope.launch {
                    (if (diary.isPinned) diaryRepository.unpinDiary(oid) else diaryRepository.pinDiary(oid))
                        .onFailure { Toast.makeText(context, "置顶失败: ${it.message}", Toast.LENGTH_SHORT).show() }
                }
            },
            onDetailClick = remember(scope, context, user) { ShareDiaryHandler(scope, context, user) },
            onLongClick = { onNavigateToDiaryDetail(diary.oid) },
            showLikes = socialEnabled.value,
            repository = diaryRepository,
        )
    }
}

/** 还没有日记：加载失败时给出重试，否则一句空状态。 */
@Composable
internal fun LazyItemScope.emptyDiaryStateItem(
    scope: CoroutineScope,
    diaryRepository: DiaryRepository,
    loadMoreError: MutableState<String?>,
    isPaginationRefreshing: MutableState<Boolean>,
    paginationRetryNeedsRefresh: MutableState<Boolean>,
) {
    // The same text slot shows the load error when there is one and the empty message otherwise.
    Column(
        modifier = Modifier.fillMaxWidth().padding(vertical = 32.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        val error = loadMoreError.value
        Text(
            text = error ?: "还没有动态，写下第一篇吧",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 14.sp,
            fontFamily = wqyMicrohei,
        )
        // The retry button appears only when there is an error and a refresh is needed; an error
        // without that flag shows as text only.
        if (error != null && paginationRetryNeedsRefresh.value) {
            TextButton(
                onClick = {
                    scope.launch {
                        // The refreshing flag disables the button during the request and is
                        // lowered after either outcome. The error is cleared only on success.
                        isPaginationRefreshing.value = true
                        diaryRepository.refreshOwnDiaries(true)
                            .onSuccess {
                                loadMoreError.value = null
                                paginationRetryNeedsRefresh.value = false
                            }
                            .onFailure { loadMoreError.value = it.message ?: "动态加载失败，请重试" }
                        isPaginationRefreshing.value = false
                    }
                },
                enabled = !isPaginationRefreshing.value,
            ) {
                Text("重试", fontFamily = wqyMicrohei)
            }
        }
    }
}

/** 列表底部：加载中转圈，失败给重试；进入视野时由 [MyProfileScreen] 触发下一页。 */
@Composable
internal fun LazyItemScope.diaryPaginationFooter(
    scope: CoroutineScope,
    currentLoadNextOwnDiaryPage: State<suspend () -> Unit>,
    loadMoreError: MutableState<String?>,
    isLoadingMore: MutableState<Boolean>,
) {
    // The box keeps its vertical padding even when it shows nothing, so the footer still takes up
    // space in the list when neither state applies.
    Box(
        modifier = Modifier.fillMaxWidth().padding(vertical = 16.dp),
        contentAlignment = Alignment.Center,
    ) {
        val error = loadMoreError.value
        when {
            // The loading state takes precedence, so an error is not shown while a request is
            // running.
            isLoadingMore.value -> CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
            // The error is cleared before the reload starts, which lets the automatic trigger
            // allow loading again, and the loader's own guard prevents a second overlapping
            // request.
            error != null -> TextButton(
                onClick = {
                    loadMoreError.value = null
                    scope.launch { currentLoadNextOwnDiaryPage.value() }
                },
            ) {
                Text("$error，点此重试", fontSize = 13.sp, fontFamily = wqyMicrohei)
            }
        }
    }
}

/** 我的页顶栏的圆形图标按钮。 */
@Composable
internal fun ProfileTopIconButton(
    icon: ImageVector,
    contentDescription: String,
    onClick: () -> Unit,
    tipTarget: Modifier = Modifier,
    iconSize: Dp = 18.dp,
) {
    // tipTarget is the base of the modifier chain, so anything the caller attaches to it comes
    // before the fixed 36 dp circular clip and the translucent background.
    IconButton(
        onClick = onClick,
        modifier = tipTarget
            .size(36.dp)
            .clip(CircleShape)
            .background(MaterialTheme.colorScheme.surfaceContainerHigh.copy(alpha = 0.85f)),
    ) {
        AppIcon(
            imageVector = icon,
            contentDescription = contentDescription,
            modifier = Modifier.size(iconSize),
            tint = MaterialTheme.colorScheme.onSurface,
        )
    }
}

/** 我的页顶栏的 PRO 入口。 */
@Composable
internal fun ProfileTopProButton(onClick: () -> Unit) {
    // The 16.5 dp corner radius is half of the 33 dp height, which gives the button rounded pill
    // ends.
    Row(
        modifier = Modifier
            .padding(end = 8.dp)
            .height(33.dp)
            .clip(RoundedCornerShape(16.5.dp))
            .background(MaterialTheme.colorScheme.surfaceContainerHigh.copy(alpha = 0.85f))
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The crown uses a fixed color rather than a theme color, so it looks the same in light
        // and dark themes.
        AppIcon(
            imageVector = LucidIcon.Crown,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint = Color(0xFFE0A526),
        )
        Spacer(modifier = Modifier.width(4.dp))
        Text("PRO", fontSize = 13.sp, fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.onSurface)
    }
}

@Composable
private fun ProfileEntryCard(icon: ImageVector, title: String, onClick: () -> Unit, modifier: Modifier) {
    // A clickable Surface used by both entry cards; the caller's modifier sets its size and
    // placement.
    Surface(
        onClick = onClick,
        modifier = modifier,
        shape = RoundedCornerShape(16.dp),
        color = MaterialTheme.colorScheme.surfaceContainerHigh,
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            AppIcon(imageVector = icon, contentDescription = null, modifier = Modifier.size(20.dp))
            Spacer(modifier = Modifier.width(10.dp))
            Text(title, fontSize = 15.sp, fontWeight = FontWeight.Medium, fontFamily = wqyMicrohei)
        }
    }
}

/** 合集入口。 */
@Composable
internal fun ProfileCollectionsEntry(onClick: () -> Unit, modifier: Modifier = Modifier) {
    ProfileEntryCard(AppIcons.Collection, "合集", onClick, modifier)
}

/** 日历入口。 */
@Composable
internal fun ProfileCalendarEntry(onClick: () -> Unit, modifier: Modifier = Modifier) {
    ProfileEntryCard(AppIcons.Calendar, "日历", onClick, modifier)
}

/** 相册面板：三列网格，接近末尾时加载下一页。 */
@Composable
internal fun ColumnScope.ProfileAlbumSheetContent(
    albumImages: List<DiaryImage>,
    totalCount: Int,
    hasMore: Boolean,
    isLoadingMore: Boolean,
    onLoadMore: () -> Unit,
    onClose: () -> Unit,
    onImageClick: (Int) -> Unit,
) {
    // The grid state is created with the sheet content, so each newly composed sheet starts at the
    // top of the grid.
    val gridState = rememberLazyGridState()
    // The collector calls onLoadMore through this holder, so it always uses the latest callback
    // without restarting the effect.
    val currentOnLoadMore = rememberUpdatedState(onLoadMore)
    // Restarts whenever hasMore, the loading flag or the image list changes, and builds a new
    // collector that holds those current values.
    LaunchedEffect(gridState, hasMore, isLoadingMore, albumImages) {
        // Emits the index of the last visible cell, or 0 when nothing is laid out yet.
        snapshotFlow { gridState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0 }
            .collect(AlbumPaginationCollector(hasMore, isLoadingMore, albumImages, currentOnLoadMore))
    }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 20.dp, end = 8.dp, top = 16.dp, bottom = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = "相册 · $totalCount 张",
            modifier = Modifier.weight(1f),
            fontSize = 18.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = wqyMicrohei,
        )
        IconButton(onClick = onClose) {
            AppIcon(imageVector = AppIcons.Close, contentDescription = "关闭")
        }
    }
    // With no images, the sheet shows a spinner while a page is loading and the empty text
    // otherwise. It then returns early, so the header is drawn but the grid is not.
    if (albumImages.isEmpty()) {
        Box(modifier = Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.Center) {
            if (isLoadingMore) {
                CircularProgressIndicator()
            } else {
                Text("还没有图片", color = MaterialTheme.colorScheme.onSurfaceVariant, fontFamily = wqyMicrohei)
            }
        }
        return
    }
    LazyVerticalGrid(
        columns = GridCells.Fixed(3),
        state = gridState,
        modifier = Modifier.fillMaxWidth().weight(1f),
        contentPadding = PaddingValues(horizontal = 2.dp, vertical = 2.dp),
        horizontalArrangement = Arrangement.spacedBy(2.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        // Items are keyed by image oid, so cells keep their identity when pages are appended or
        // images are removed. The index passed to onImageClick is the position in albumImages, and
        // an image without a path gets a null model.
        itemsIndexed(albumImages, key = { _, image -> image.oid }) { index, image ->
            AsyncImage(
                model = image.path?.let(NetworkModule::resolveMediaUrl),
                contentDescription = null,
                contentScale = ContentScale.Crop,
                modifier = Modifier
                    .aspectRatio(1f)
                    .background(MaterialTheme.colorScheme.surfaceContainerHigh)
                    .clickable { onImageClick(index) },
            )
        }
    }
}
