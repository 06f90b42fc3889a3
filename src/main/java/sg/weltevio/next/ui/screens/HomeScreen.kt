/*
 * Draws the signed-in home screen with three tabs (home envelopes, chat list, profile), plus the
 * dialogs, sheets and pull gesture that sit on it. HomeScreen collects the repository flows and
 * store values, derives flags from them, and creates every shared MutableState holder and
 * activity-result launcher. It passes them to HomeScreenBoxContent, whose Content() runs inside a
 * full-size box; the internal composables below take slices of the same holders. Because the
 * holders are shared objects, a write anywhere reaches HomeScreen. For example, the settings sheet
 * setting showReadAllMoments makes HomeScreen draw the read-all dialog. The pull gesture runs in
 * pointer input and reaches composition through an AtomicBoolean, a one-element FloatArray and a
 * conflated channel. Launch prompts come in a fixed order: privacy consent, usage help or tour,
 * the update check, then the launch popup.
 */
package sg.weltevio.next.ui.screens

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import androidx.activity.compose.BackHandler
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import coil.compose.AsyncImage
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import sg.weltevio.next.data.api.NetworkModule
import sg.weltevio.next.data.local.AppPopupStore
import sg.weltevio.next.data.local.AppThemeMode
import sg.weltevio.next.data.local.DiaryDraft
import sg.weltevio.next.data.local.DiaryDraftStore
import sg.weltevio.next.data.local.FirstRunProgress
import sg.weltevio.next.data.local.HomeMode
import sg.weltevio.next.data.local.HomeModeStore
import sg.weltevio.next.data.local.HomeUsageHelpStore
import sg.weltevio.next.data.local.OnboardingStore
import sg.weltevio.next.data.local.PrivacyConsentStore
import sg.weltevio.next.data.local.ThemeStore
import sg.weltevio.next.data.model.AppPopupDto
import sg.weltevio.next.data.model.CheckUpdateResponse
import sg.weltevio.next.data.model.MembershipEntrySource
import sg.weltevio.next.data.repository.AuthRepository
import sg.weltevio.next.data.repository.ChatRepository
import sg.weltevio.next.data.repository.DiaryRepository
import sg.weltevio.next.data.repository.SSEManager
import sg.weltevio.next.data.repository.StickerRepository
import sg.weltevio.next.domain.model.LocalMedia
import sg.weltevio.next.domain.model.Moment
import sg.weltevio.next.domain.model.MomentStatusItem
import sg.weltevio.next.domain.model.User
import sg.weltevio.next.ui.components.AppPopupDialog
import sg.weltevio.next.ui.components.ExpressEnvelopeStack
import sg.weltevio.next.ui.components.ImagePickerActivity
import sg.weltevio.next.ui.components.PermissionPurposeDialog
import sg.weltevio.next.ui.components.UpdateDialog
import sg.weltevio.next.ui.icons.AppIcon
import sg.weltevio.next.ui.icons.AppIcons
import sg.weltevio.next.ui.icons.LucidIcon
import sg.weltevio.next.ui.screens.onboarding.OnboardingPageTips
import sg.weltevio.next.ui.screens.onboarding.OnboardingTour
import sg.weltevio.next.ui.screens.onboarding.onboardingPageTipTarget
import sg.weltevio.next.ui.theme.wqyMicrohei

/** 使用帮助图，按页序放在 assets 下；缺失的图不占页。 */
private val usageHelpAssetPaths = listOf(
    "usage_help/usage_help_1.webp",
    "usage_help/usage_help_2.webp",
    "usage_help/usage_help_3.webp",
    "usage_help/usage_help_4.webp",
)

/**
 * 首页：首页（同频信封）、聊天、我的 三个标签，由 [HomeScreenBoxContent] 画出。这里持有三个标签共用的
 * 状态、写日记启动器和首页背景选择器，以及首页之上的对话框。
 */
@Composable
fun HomeScreen(
    authRepository: AuthRepository,
    diaryRepository: DiaryRepository,
    chatRepository: ChatRepository,
    stickerRepository: StickerRepository,
    sseManager: SSEManager,
    onOpenUserProfile: (String) -> Unit,
    onOpenAddFriend: () -> Unit,
    onCreateDiary: () -> Unit,
    onOpenDiaryDetail: (String) -> Unit,
    onOpenDirectChat: (String) -> Unit,
    onOpenChatSearch: () -> Unit,
    onOpenLitOnlyChats: () -> Unit,
    onOpenSettings: () -> Unit,
    onOpenPrivacy: () -> Unit,
) {
    // Context for launchers, toasts, permission checks, the draft store and opening activities;
    // captured by several lambdas below.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val haptic = LocalHapticFeedback.current
    val density = LocalDensity.current

    // The cached user is the first value, so the first frame already has an oid. A null start
    // would hit the early return below and skip creating the launchers on that frame.
    val user = authRepository.currentUser.collectAsState(initial = authRepository.getCachedCurrentUser())
    // Social features count as off until the flow says otherwise, which keeps the chat tab and
    // pull-to-refresh hidden at first.
    val socialEnabled = authRepository.socialEnabled.collectAsState(initial = false)
    val moments = diaryRepository.allMoments.collectAsState(initial = emptyList())
    val diaries = diaryRepository.allDiaries.collectAsState(initial = emptyList())
    // No initial value is given, so homeMomentStatusItems is a StateFlow and its current value is
    // used at once.
    val statusItems by diaryRepository.homeMomentStatusItems.collectAsState()
    val chats by chatRepository.allChats.collectAsState(initial = emptyList())

    // 0 首页，1 聊天，2 我的
    val selectedItem = rememberSaveable(saver = MutableIntStateSaver) { mutableIntStateOf(0) }
    val homeMode = HomeModeStore.homeMode.value
    val isExpressMode = homeMode == HomeMode.EXPRESSER
    // SYSTEM follows the device setting; LIGHT and DARK force the flag regardless of the system.
    val isAppDark = when (ThemeStore.appThemeMode.value) {
        AppThemeMode.SYSTEM -> isSystemInDarkTheme()
        AppThemeMode.LIGHT -> false
        AppThemeMode.DARK -> true
    }
    val currentUser = user.value
    val userOid = currentUser?.oid
    val isPro = currentUser?.isPro == true
    // Only an explicit false disables pulling; a missing user or a null flag both count as
    // enabled.
    val isPullEnabled = currentUser?.isPullEnabled != false
    // A blank path counts as no custom background; any other path is turned into a full media URL.
    val homeBackgroundUrl = currentUser?.homeBackgroundPath?.takeIf { it.isNotBlank() }
        ?.let(NetworkModule::resolveMediaUrl)
    // Null whenever there is no user, which also makes firstDiaryStatus and hasFirstMatch fall
    // back below.
    val firstRun = userOid?.let { OnboardingStore.progress(it) }
    // The first saved diary's envelope, which the first-match hint points at.
    val firstDiaryStatus = firstRun?.savedDiaryOid?.let { oid -> statusItems.firstOrNull { it.diaryOid == oid } }
    // False when there is no saved first diary, when its envelope is not in statusItems yet, or
    // when it is not matched.
    val hasFirstMatch = firstDiaryStatus?.isMatched() == true
    // 24 hours is 86,400,000 ms; this is recomputed on every recomposition against the wall clock.
    val dayAgo = System.currentTimeMillis() - 24L * 60 * 60 * 1000
    val hasWrittenDiaryWithinDay = diaries.value.any { it.createdAt.time >= dayAgo }
    // The server's diary count is preferred; the locally loaded list size is used only when the
    // user has none.
    val userDiariesCount = currentUser?.diariesCount ?: diaries.value.size
    // The sum of every chat's unread count; HomeBottomBar turns it into the chat badge.
    val totalUnreadCount = chats.sumOf { it.unreadCount }

    // Pull gesture: the detector writes the finger travel into dragPullDistance and sends the
    // shown distance through pullUpdates; the indicator springs back through pullDistance.
    val pullDistance = remember { Animatable(0f) }
    // The pull threshold in pixels; at density 3 it is 288 px of shown distance, which means 576
    // px of finger travel.
    val pullThreshold = with(density) { 96.dp.toPx() }
    // Written by the gesture coroutine and read by the channel collector, so it is atomic rather
    // than Compose state.
    val pullGestureActive = remember { AtomicBoolean(false) }
    // A one-element array used as a mutable box that survives recomposition and never triggers one
    // while the finger moves.
    val dragPullDistance = remember { FloatArray(1) }
    // CONFLATED keeps only the newest distance, so a slow snapTo never works through a backlog of
    // stale positions.
    val pullUpdates = remember { Channel<Float>(Channel.CONFLATED) }
    // Runs for as long as the screen is composed and applies each distance the gesture sends.
    LaunchedEffect(pullUpdates) {
        for (distance in pullUpdates) {
            // An update that arrives after the finger lifted would undo the spring back.
            if (pullGestureActive.get()) pullDistance.snapTo(distance)
        }
    }
    // The gesture reads this to ignore new pulls while a pull is still being handled.
    val isRefreshing = remember { mutableStateOf(false) }
    val showUnlockAdDialog = remember { mutableStateOf(false) }
    // Pulling needs the home tab, a user who has not disabled pulling, and social features on; a
    // change in any of these flips it.
    val isPullToRefreshEnabled = selectedItem.intValue == 0 && isPullEnabled && socialEnabled.value

    val showChatListLoadingIndicator = remember { mutableStateOf(false) }
    val showChatOverflowMenu = remember { mutableStateOf(false) }
    val chatUnreadOnly = rememberSaveable { mutableStateOf(false) }
    val isClearingLikes = remember { mutableStateOf(false) }
    val showClearLikesDialog = remember { mutableStateOf(false) }
    val showHomeSettingsEntrySheet = remember { mutableStateOf(false) }
    val profileSettingsRequested = remember { mutableStateOf(false) }
    val profileOpenedForSettings = remember { mutableStateOf(false) }
    val showUsageHelpSheet = remember { mutableStateOf(false) }
    val showUnlockCelebration = remember { mutableStateOf(false) }
    // The automatic update check and the launch popup; the popup waits for the update dialog and
    // the usage help or tour.
    val updateDialogData = remember { mutableStateOf<CheckUpdateResponse?>(null) }
    val appPopup = remember { mutableStateOf<AppPopupDto?>(null) }
    // Recomputed on every composition, so the popup appears as soon as the last blocker clears,
    // without another request.
    val canShowAppPopup = appPopup.value != null && updateDialogData.value == null &&
        !showUsageHelpSheet.value && !OnboardingTour.isActive
    val isReadingAllMoments = remember { mutableStateOf(false) }
    val showReadAllMoments = remember { mutableStateOf(false) }
    val isUpdatingHomeMode = remember { mutableStateOf(false) }
    val isUploadingHomeBackground = remember { mutableStateOf(false) }
    val pendingHomeBackgroundPicker = remember { mutableStateOf(false) }
    val showHomeBackgroundPermissionPurposeDialog = remember { mutableStateOf(false) }
    // Window-space bounds of the classic write button and the express input, recorded on layout
    // and passed to the composer openers.
    val classicComposerBounds = remember { mutableStateOf<ComposerSourceBounds?>(null) }
    val expressComposerBounds = remember { mutableStateOf<ComposerSourceBounds?>(null) }
    val firstMatchBounds = remember { mutableStateOf<Rect?>(null) }
    // Set as a pair when a rejected diary is re-edited and cleared as a pair only when that exact
    // draft is published.
    val pendingRejectedReEditClientId = remember { mutableStateOf<String?>(null) }
    val pendingRejectedReEditDiaryOid = remember { mutableStateOf<String?>(null) }
    // The press-bounce scale of the express input box; it rests at 1.
    val expressInputScale = remember { Animatable(1f) }
    // Keeps the chat list's saveable state under the key "home_chat_list" while other tabs replace
    // it in composition.
    val chatListSaveableStateHolder = rememberSaveableStateHolder()

    // A logout clears the user before navigation takes home away; the drafts need a signed-in owner.
    if (userOid.isNullOrBlank()) return
    // Always non-empty here because of the return above.
    val draftOwnerId = userOid.orEmpty()
    // Keyed on the owner, so a different signed-in user gets a new store instance and a preview
    // read from it.
    val draftStore = remember(draftOwnerId) { DiaryDraftStore(context, draftOwnerId) }
    // The composer's active draft text, or empty when there is none; it is shown in the express
    // input box.
    val draftPreview = remember(draftStore) { mutableStateOf(draftStore.getActiveDraft()?.draft?.content.orEmpty()) }

    // Runs when the composer activity returns, whether it was saved, cancelled or closed by back.
    val createDiaryLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        // The composer keeps the draft in the store; the preview is read back from there.
        draftPreview.value = draftStore.getActiveDraft()?.draft?.content.orEmpty()
        val data = result.data
        // Counts as saved only on RESULT_OK with EXTRA_SAVED true; a cancel or a missing extra
        // leaves everything but the preview untouched.
        val saved = result.resultCode == Activity.RESULT_OK &&
            data?.getBooleanExtra(CreateDiaryActivity.EXTRA_SAVED, false) == true
        // The published draft's client id must equal the one started for the re-edit. A different
        // draft published from the composer leaves the pending pair in place.
        val rejectedDiaryOid = pendingRejectedReEditDiaryOid.value
        // A re-edited rejected diary replaces the original once its draft is published.
        if (saved && rejectedDiaryOid != null &&
            data?.getStringExtra(CreateDiaryActivity.EXTRA_PUBLISHED_DRAFT_CLIENT_ID) == pendingRejectedReEditClientId.value
        ) {
            // The pair is cleared before the delete starts, so a later result for the same draft
            // cannot delete the original a second time.
            pendingRejectedReEditClientId.value = null
            pendingRejectedReEditDiaryOid.value = null
            scope.launch { deleteRejectedDiary(diaryRepository, rejectedDiaryOid, context) }
        }
        if (saved) {
            // Any save reloads the first page of moments so the new diary's envelope shows up.
            scope.launch { diaryRepository.listMomentsV2(0) }
        }
    }

    val homeBackgroundPickerLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode != Activity.RESULT_OK) return@rememberLauncherForActivityResult
        // The picker returns a list, but only the first item is used, matching its one-item limit.
        val media = result.data?.getParcelableArrayListExtra<LocalMedia>(ImagePickerActivity.EXTRA_RESULT_MEDIA)
        media?.firstOrNull()?.uri?.let { uri ->
            scope.launch { uploadHomeBackground(context, uri, authRepository, isUploadingHomeBackground) }
        }
    }
    val imagePermissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        val pending = pendingHomeBackgroundPicker.value
        pendingHomeBackgroundPicker.value = false
        if (!granted) {
            // A denial drops the pending pick and just shows the toast; the user has to start
            // again from the settings sheet.
            android.widget.Toast.makeText(context, "需要存储权限才能选择图片", android.widget.Toast.LENGTH_SHORT).show()
        } else if (pending && !isUploadingHomeBackground.value) {
            // The picker opens only when the request came from the background flow and no upload
            // is running; a grant with nothing pending does nothing.
            homeBackgroundPickerLauncher.launch(homeBackgroundPickerIntent(context))
        }
    }

    // Keyed on the oid, so an account switch resumes that user's tour and reloads the first page
    // of moments.
    LaunchedEffect(userOid) {
        if (userOid != null) {
            OnboardingTour.resumeIfNeeded(userOid)
            diaryRepository.listMomentsV2(0)
        }
    }
    // The tour waits on home's matches for its diary (any matched envelope when it has none).
    LaunchedEffect(statusItems, OnboardingTour.step) {
        // Prefers the tour's own diary. Without one, it uses any matched envelope; with neither,
        // the tour is not told anything.
        val tourStatus = OnboardingTour.diaryOid?.let { oid -> statusItems.firstOrNull { it.diaryOid == oid } }
            ?: statusItems.firstOrNull { it.isMatched() }
            ?: return@LaunchedEffect
        OnboardingTour.homeMoments(tourStatus.moments.size, tourStatus.status)
    }
    // Home left without envelopes for a moment shows the pending pull tip.
    val homeBlank = selectedItem.intValue == 0 && isPullToRefreshEnabled && moments.value.isEmpty()
    // The 1.5 s wait is cancelled if home gets envelopes or the tab changes first, so only a home
    // that stays blank reports it.
    LaunchedEffect(homeBlank, userOid) {
        if (homeBlank) {
            delay(1_500)
            OnboardingTour.homeStayedBlank(userOid)
        }
    }
    // Page tips belong to the chat and profile tabs; leaving home lets the pull tip come back.
    LaunchedEffect(selectedItem.intValue, userOid) {
        // The tab is captured once, while the lambdas passed to pageShown re-read the live index
        // to check the page is still shown.
        val tab = selectedItem.intValue
        when (tab) {
            1 -> OnboardingPageTips.pageShown(OnboardingPageTips.Page.CHAT, userOid) { selectedItem.intValue == 1 }
            2 -> OnboardingPageTips.pageShown(OnboardingPageTips.Page.PROFILE, userOid) { selectedItem.intValue == 2 }
            else -> OnboardingPageTips.pageHidden()
        }
        // Any tab other than home counts as leaving home for the tour.
        if (tab != 0) OnboardingTour.homeLeft()
    }
    // Usage help opens once by itself; the first-run tour marks it shown instead.
    val hasAcceptedPrivacy = PrivacyConsentStore.hasAccepted.value
    val hasShownUsageHelp = HomeUsageHelpStore.hasShown.value
    // The tour is a key, so when it ends with help still unseen the sheet opens then.
    LaunchedEffect(hasAcceptedPrivacy, hasShownUsageHelp, OnboardingTour.isActive) {
        if (hasAcceptedPrivacy && !hasShownUsageHelp && !OnboardingTour.isActive) {
            showUsageHelpSheet.value = true
        }
    }
    // Once privacy is accepted and usage help seen: an update check (at most once an hour), then
    // the launch popup, which each install shows once.
    LaunchedEffect(userOid, hasAcceptedPrivacy, hasShownUsageHelp) {
        // Reruns whenever the user, the privacy consent or the help-shown flag changes; it does
        // nothing until all three allow it.
        if (userOid == null || !hasAcceptedPrivacy || !hasShownUsageHelp) return@LaunchedEffect
        authRepository.checkUpdate("0.9.16", manual = false)
            .onSuccess { if (it?.hasUpdate == true) updateDialogData.value = it }
        authRepository.getAppPopup()
            .onSuccess { popup -> if (popup != null && !AppPopupStore.hasSeen(popup.oid)) appPopup.value = popup }
    }
    // Express mode unlocked elsewhere (the composer) is celebrated on the next visit.
    LaunchedEffect(HomeModeStore.unlockCelebrationShown.value) {
        // The overlay marks the celebration shown when it appears, which flips this key back and
        // stops it from showing again.
        if (!HomeModeStore.unlockCelebrationShown.value) showUnlockCelebration.value = true
    }
    // "更多设置" opened the profile tab; back returns to home.
    BackHandler(enabled = profileOpenedForSettings.value && selectedItem.intValue == 2) {
        profileOpenedForSettings.value = false
        selectedItem.intValue = 0
    }

    val colorScheme = MaterialTheme.colorScheme
    // Rebuilt on every composition with current values; the MutableState holders inside are the
    // same objects across compositions.
    val boxContent = HomeScreenBoxContent(
        isPro = isPro,
        context = context,
        scope = scope,
        haptic = haptic,
        diaryRepository = diaryRepository,
        onboardingTour = OnboardingTour,
        pullDistance = pullDistance,
        isPullToRefreshEnabled = isPullToRefreshEnabled,
        pullGestureActive = pullGestureActive,
        dragPullDistance = dragPullDistance,
        pullThreshold = pullThreshold,
        pullUpdates = pullUpdates,
        showUnlockAdDialog = showUnlockAdDialog,
        isRefreshing = isRefreshing,
        homeBackgroundUrl = homeBackgroundUrl,
        pageTips = OnboardingPageTips,
        hasAcceptedPrivacy = hasAcceptedPrivacy,
        hasShownUsageHelp = hasShownUsageHelp,
        canShowAppPopup = canShowAppPopup,
        firstRun = firstRun,
        isExpressMode = isExpressMode,
        homeMode = homeMode,
        user = user,
        hasFirstMatch = hasFirstMatch,
        selectedItem = selectedItem,
        isAppDark = isAppDark,
        currentPrimaryColor = ThemeStore.appPrimaryColor.value.toArgb().toLong(),
        socialEnabled = socialEnabled,
        showChatListLoadingIndicator = showChatListLoadingIndicator,
        onNavigateToFriends = onOpenAddFriend,
        onNavigateToChatSearch = onOpenChatSearch,
        showChatOverflowMenu = showChatOverflowMenu,
        chatUnreadOnly = chatUnreadOnly,
        isClearingLikes = isClearingLikes,
        showClearLikesDialog = showClearLikesDialog,
        barContainerColor = colorScheme.surface.toArgb().toLong(),
        selectedNavIconColor = colorScheme.primary.toArgb().toLong(),
        totalUnreadCount = totalUnreadCount,
        // The classic theme draws the home controls with a hairline edge.
        homeSharpBorderWidth = if (ThemeStore.themeClassic.value) 1.dp else 0.dp,
        homeSharpBorderColor = colorScheme.onSurface.toArgb().toLong(),
        draftPreview = draftPreview,
        createDiaryLauncher = createDiaryLauncher,
        writeFabContainerColor = colorScheme.primary.toArgb().toLong(),
        writeFabContentColor = colorScheme.onPrimary.toArgb().toLong(),
        classicComposerBounds = classicComposerBounds,
        expressComposerBounds = expressComposerBounds,
        firstDiaryStatus = firstDiaryStatus,
        // Over a custom picture the home text is white; otherwise it follows the theme.
        uiContentColor = (if (homeBackgroundUrl != null) Color.White else colorScheme.onBackground).toArgb().toLong(),
        repository = authRepository,
        chatRepository = chatRepository,
        onNavigateToUserProfile = onOpenUserProfile,
        onNavigateToSettings = onOpenSettings,
        onNavigateToPrivacySettings = onOpenPrivacy,
        chatListSaveableStateHolder = chatListSaveableStateHolder,
        expressInputScale = expressInputScale,
        isPullEnabled = isPullEnabled,
        expressMomentStatusItems = statusItems,
        stickerRepository = stickerRepository,
        draftStore = draftStore,
        draftOwnerId = draftOwnerId,
        pendingRejectedReEditClientId = pendingRejectedReEditClientId,
        pendingRejectedReEditDiaryOid = pendingRejectedReEditDiaryOid,
        firstMatchBounds = firstMatchBounds,
        userDiariesCount = userDiariesCount,
        moments = moments,
        hasWrittenDiaryWithinDay = hasWrittenDiaryWithinDay,
        onNavigateToDiaryDetail = onOpenDiaryDetail,
        showHomeSettingsEntrySheet = showHomeSettingsEntrySheet,
        profileSettingsRequested = profileSettingsRequested,
        onNavigateToChat = onOpenDirectChat,
        onNavigateToLitOnlyChats = onOpenLitOnlyChats,
        showUsageHelpSheet = showUsageHelpSheet,
        showUnlockCelebration = showUnlockCelebration,
        updateDialogData = updateDialogData,
        diaries = diaries,
        homeBackgroundPickerLauncher = homeBackgroundPickerLauncher,
        isReadingAllMoments = isReadingAllMoments,
        showReadAllMoments = showReadAllMoments,
        isUpdatingHomeMode = isUpdatingHomeMode,
        isUploadingHomeBackground = isUploadingHomeBackground,
        pendingHomeBackgroundPicker = pendingHomeBackgroundPicker,
        showHomeBackgroundPermissionPurposeDialog = showHomeBackgroundPermissionPurposeDialog,
        profileOpenedForSettings = profileOpenedForSettings,
    )
    // The tab content, bars and backgrounds are drawn first; everything below is composed after it
    // and so sits on top.
    BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
        with(boxContent) { Content() }
    }

    if (showReadAllMoments.value) {
        // Dismissing by tapping outside or pressing back is ignored while the read-all request is
        // running.
        AlertDialog(
            onDismissRequest = { if (!isReadingAllMoments.value) showReadAllMoments.value = false },
            title = { Text("全部已读", fontFamily = wqyMicrohei) },
            text = { Text("把所有同频都标为已读？", fontFamily = wqyMicrohei) },
            confirmButton = {
                ReadAllMomentsButton(scope, diaryRepository, context, isReadingAllMoments, showReadAllMoments)
            },
            dismissButton = {
                TextButton(onClick = { showReadAllMoments.value = false }) { Text("取消") }
            },
        )
    }
    if (showClearLikesDialog.value) {
        // Same guard as the read-all dialog: it cannot be dismissed while the clear request runs.
        AlertDialog(
            onDismissRequest = { if (!isClearingLikes.value) showClearLikesDialog.value = false },
            title = { Text("全部标为已读？", fontFamily = wqyMicrohei) },
            confirmButton = {
                ClearLikesButton(scope, chatRepository, context, isClearingLikes, showClearLikesDialog)
            },
            dismissButton = {
                TextButton(onClick = { showClearLikesDialog.value = false }) { Text("取消") }
            },
        )
    }
    // Present only while the automatic check found an update; Update opens the returned URL with
    // ACTION_VIEW.
    updateDialogData.value?.let { data ->
        UpdateDialog(
            data = data,
            onDismiss = { updateDialogData.value = null },
            onUpdate = { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(data.url))) },
            onShown = { scope.launch { reportUpdateNoticeShown(authRepository, data) } },
        )
    }
    // The popup stays in state while blocked and appears once canShowAppPopup turns true.
    // Confirming with the open_pro action also opens the membership screen.
    appPopup.value?.takeIf { canShowAppPopup }?.let { popup ->
        AppPopupDialog(
            data = popup,
            onShown = {
                AppPopupStore.markSeen(popup.oid)
                scope.launch { reportAppPopupShown(authRepository, popup) }
            },
            onDismiss = {
                appPopup.value = null
                scope.launch { reportAppPopupDismissed(authRepository, popup) }
            },
            onConfirm = {
                appPopup.value = null
                scope.launch { reportAppPopupConfirmed(authRepository, popup) }
                if (popup.ctaAction == "open_pro") ProActivity.open(context, MembershipEntrySource.LAUNCH_POPUP)
            },
        )
    }
    // Shown before the system permission prompt. Confirm asks for the permission, while Cancel
    // also clears the pending pick so a later grant opens nothing.
    if (showHomeBackgroundPermissionPurposeDialog.value) {
        PermissionPurposeDialog(
            purpose = "用于从你的设备相册中选择图片，设置首页背景。我们仅会在你主动选择图片时访问对应内容，不会私自读取或上传其他图片。",
            onConfirm = {
                showHomeBackgroundPermissionPurposeDialog.value = false
                imagePermissionLauncher.launch(imageReadPermission())
            },
            onDismiss = {
                showHomeBackgroundPermissionPurposeDialog.value = false
                pendingHomeBackgroundPicker.value = false
            },
        )
    }
}

/**
 * Saves the tab index as a plain Int and rebuilds a fresh MutableIntState from it on restore.
 */
private val MutableIntStateSaver = androidx.compose.runtime.saveable.Saver<MutableIntState, Int>(
    save = { it.intValue },
    restore = { mutableIntStateOf(it) },
)

/** From API 33 image reads need READ_MEDIA_IMAGES; older versions use READ_EXTERNAL_STORAGE. */
private fun imageReadPermission(): String =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        Manifest.permission.READ_MEDIA_IMAGES
    } else {
        Manifest.permission.READ_EXTERNAL_STORAGE
    }

/** The home background is one picture, uploaded as picked. */
private fun homeBackgroundPickerIntent(context: Context): Intent =
    Intent(context, ImagePickerActivity::class.java).putExtra(ImagePickerActivity.EXTRA_MAX_SELECT, 1)

/**
 * Opens the picker when image access is granted; otherwise the purpose dialog is shown first and
 * the picker opens after the system grant.
 */
private fun openHomeBackgroundPicker(
    context: Context,
    launcher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    pendingHomeBackgroundPicker: MutableState<Boolean>,
    showPermissionPurposeDialog: MutableState<Boolean>,
) {
    // When access is already granted the picker opens at once and the pending flag is never set.
    if (ContextCompat.checkSelfPermission(context, imageReadPermission()) == PackageManager.PERMISSION_GRANTED) {
        launcher.launch(homeBackgroundPickerIntent(context))
    } else {
        // Marks the pick pending so the permission callback knows to open the picker after a
        // grant.
        pendingHomeBackgroundPicker.value = true
        showPermissionPurposeDialog.value = true
    }
}

/**
 * Haptics follow the app setting; when it is off, tab taps and sheet items give no feedback.
 */
private fun performTabHaptic(haptic: HapticFeedback) {
    if (ThemeStore.hapticEnabled.value) {
        haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
    }
}

/** 顶栏：只有聊天页有（好友、搜索、更多）；首页和我的页画在各自内容里。 */
@Composable
internal fun HomeTopBar(
    selectedItem: MutableIntState,
    socialEnabled: State<Boolean>,
    showChatListLoadingIndicator: MutableState<Boolean>,
    onNavigateToFriends: () -> Unit,
    user: State<User?>,
    onNavigateToChatSearch: () -> Unit,
    showChatOverflowMenu: MutableState<Boolean>,
    chatUnreadOnly: MutableState<Boolean>,
    isClearingLikes: MutableState<Boolean>,
    showClearLikesDialog: MutableState<Boolean>,
) {
    // Draws nothing outside the chat tab.
    if (selectedItem.intValue != 1) return
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .statusBarsPadding()
            .height(56.dp)
            .padding(start = 20.dp, end = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = "聊天",
            fontSize = 22.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = wqyMicrohei,
            color = MaterialTheme.colorScheme.onBackground,
        )
        // A small spinner appears next to the title while the chat list reports loading.
        if (showChatListLoadingIndicator.value) {
            Spacer(modifier = Modifier.width(10.dp))
            CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
        }
        Spacer(modifier = Modifier.weight(1f))
        // Friends and search need social features and a signed-in user.
        if (socialEnabled.value && user.value != null) {
            // Records that the friends tip target was used before navigating, so its page tip
            // stops pointing at it.
            IconButton(
                onClick = {
                    OnboardingPageTips.targetUsed(OnboardingPageTips.Target.FRIENDS)
                    onNavigateToFriends()
                },
                modifier = Modifier.onboardingPageTipTarget(OnboardingPageTips.Target.FRIENDS),
            ) {
                AppIcon(imageVector = AppIcons.People, contentDescription = "好友")
            }
            IconButton(onClick = onNavigateToChatSearch) {
                AppIcon(imageVector = AppIcons.Search, contentDescription = "搜索")
            }
        }
        Box {
            IconButton(onClick = { showChatOverflowMenu.value = true }) {
                AppIcon(imageVector = AppIcons.MoreVert, contentDescription = "更多")
            }
            DropdownMenu(
                expanded = showChatOverflowMenu.value,
                onDismissRequest = { showChatOverflowMenu.value = false },
            ) {
                // The label names the action a tap will take, and the tap flips the unread-only
                // filter that the chat list reads.
                DropdownMenuItem(
                    text = { Text(if (chatUnreadOnly.value) "查看全部" else "只看未读", fontFamily = wqyMicrohei) },
                    onClick = {
                        showChatOverflowMenu.value = false
                        chatUnreadOnly.value = !chatUnreadOnly.value
                    },
                )
                // Disabled while a clear is running; a tap only opens the confirmation dialog
                // drawn by HomeScreen.
                DropdownMenuItem(
                    text = { Text("点亮全部已读", fontFamily = wqyMicrohei) },
                    enabled = !isClearingLikes.value,
                    onClick = {
                        showChatOverflowMenu.value = false
                        showClearLikesDialog.value = true
                    },
                )
            }
        }
    }
}

/** 底部标签栏：首页、聊天（社交关闭时隐藏）、我的。 */
@Composable
internal fun HomeBottomBar(
    barContainerColor: Long,
    selectedItem: MutableIntState,
    haptic: HapticFeedback,
    selectedNavIconColor: Long,
    socialEnabled: State<Boolean>,
    totalUnreadCount: Int,
) {
    // Colours arrive as ARGB longs and are rebuilt here; the indicator is transparent, so only
    // icon and text colour mark the selected tab.
    val itemColors = NavigationBarItemDefaults.colors(
        selectedIconColor = Color(selectedNavIconColor),
        selectedTextColor = Color(selectedNavIconColor),
        indicatorColor = Color.Transparent,
    )
    NavigationBar(containerColor = Color(barContainerColor)) {
        NavigationBarItem(
            selected = selectedItem.intValue == 0,
            onClick = {
                performTabHaptic(haptic)
                selectedItem.intValue = 0
            },
            icon = { AppIcon(imageVector = AppIcons.Home, contentDescription = null) },
            label = { Text("首页", fontFamily = wqyMicrohei) },
            colors = itemColors,
        )
        // With social off the chat tab is not drawn at all, leaving home and profile.
        if (socialEnabled.value) {
            NavigationBarItem(
                selected = selectedItem.intValue == 1,
                onClick = {
                    performTabHaptic(haptic)
                    selectedItem.intValue = 1
                },
                icon = {
                    BadgedBox(
                        badge = {
                            if (totalUnreadCount > 0) {
                                // The count is capped for display: 100 shows "99+", 99 shows "99",
                                // and 0 shows no badge.
                                Badge { Text(if (totalUnreadCount > 99) "99+" else totalUnreadCount.toString()) }
                            }
                        },
                    ) {
                        AppIcon(imageVector = AppIcons.Chat, contentDescription = null)
                    }
                },
                label = { Text("聊天", fontFamily = wqyMicrohei) },
                colors = itemColors,
            )
        }
        NavigationBarItem(
            selected = selectedItem.intValue == 2,
            onClick = {
                performTabHaptic(haptic)
                selectedItem.intValue = 2
            },
            icon = { AppIcon(imageVector = AppIcons.Profile, contentDescription = null) },
            label = { Text("我的", fontFamily = wqyMicrohei) },
            colors = itemColors,
        )
    }
}

/**
 * 经典模式首页的写日记按钮。表达者模式在首页底部有自己的输入框，其他标签页不显示。
 */
@Composable
internal fun HomeWriteFab(
    isExpressMode: Boolean,
    homeSharpBorderWidth: Dp,
    homeSharpBorderColor: Long,
    haptic: HapticFeedback,
    density: Density,
    floatingHeight: Dp,
    screenHeightPx: Float,
    screenWidthPx: Float,
    context: Context,
    draftPreview: MutableState<String>,
    createDiaryLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    writeFabContainerColor: Long,
    writeFabContentColor: Long,
    selectedItem: MutableIntState,
    classicComposerBounds: MutableState<ComposerSourceBounds?>,
    expressComposerBounds: MutableState<ComposerSourceBounds?>,
) {
    // Nothing is drawn in express mode or on any tab but home.
    if (isExpressMode || selectedItem.intValue != 0) return
    // A tap opens the classic composer, passing the recorded bounds of both composers and the
    // draft preview along.
    FloatingActionButton(
        onClick = {
            HomeScreenBoxContent.openClassicCreate(
                haptic, density, screenHeightPx, screenWidthPx, context, createDiaryLauncher,
                floatingHeight, expressComposerBounds, classicComposerBounds, draftPreview,
            )
        },
        modifier = Modifier
            .onGloballyPositioned { coords ->
                val r = coords.boundsInWindow()
                // The button's window bounds are recorded on every layout so the composer can
                // start from the button's position.
                classicComposerBounds.value = ComposerSourceBounds(r.left, r.top, r.width, r.height)
            }
            .then(
                if (homeSharpBorderWidth > 0.dp) {
                    // The hairline border is added only when the classic theme set a non-zero
                    // width.
                    Modifier.border(homeSharpBorderWidth, Color(homeSharpBorderColor), CircleShape)
                } else {
                    Modifier
                }
            ),
        shape = CircleShape,
        containerColor = Color(writeFabContainerColor),
        contentColor = Color(writeFabContentColor),
    ) {
        AppIcon(imageVector = AppIcons.Edit, contentDescription = "写日记")
    }
}

/**
 * 三个标签页的内容：首页是同频信封（表达者模式带底部输入框），聊天页是会话列表，我的页是个人主页。
 */
@Composable
internal fun HomeScaffoldBody(
    innerPadding: PaddingValues,
    selectedItem: MutableIntState,
    isExpressMode: Boolean,
    firstRun: FirstRunProgress?,
    firstDiaryStatus: MomentStatusItem?,
    uiContentColor: Long,
    repository: AuthRepository,
    diaryRepository: DiaryRepository,
    chatRepository: ChatRepository,
    onNavigateToUserProfile: (String) -> Unit,
    context: Context,
    onNavigateToSettings: () -> Unit,
    onNavigateToPrivacySettings: () -> Unit,
    chatListSaveableStateHolder: SaveableStateHolder,
    floatingHeight: Dp,
    expressInputScale: Animatable<Float, AnimationVector1D>,
    expressInputOverlap: Dp,
    homeBackgroundUrl: String?,
    currentPrimaryColor: Long,
    isAppDark: Boolean,
    haptic: HapticFeedback,
    density: Density,
    screenHeightPx: Float,
    screenWidthPx: Float,
    draftPreview: MutableState<String>,
    createDiaryLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    socialEnabled: State<Boolean>,
    isPullEnabled: Boolean,
    pullDistance: Animatable<Float, AnimationVector1D>,
    pullThreshold: Float,
    expressInputBodyHeight: Dp,
    expressMomentStatusItems: List<MomentStatusItem>,
    stickerRepository: StickerRepository,
    scope: CoroutineScope,
    draftStore: DiaryDraftStore,
    draftOwnerId: String,
    pendingRejectedReEditClientId: MutableState<String?>,
    pendingRejectedReEditDiaryOid: MutableState<String?>,
    firstMatchBounds: MutableState<Rect?>,
    userDiariesCount: Int,
    moments: State<List<Moment>>,
    expressComposerBounds: MutableState<ComposerSourceBounds?>,
    classicComposerBounds: MutableState<ComposerSourceBounds?>,
    hasWrittenDiaryWithinDay: Boolean,
    onNavigateToDiaryDetail: (String) -> Unit,
    showHomeSettingsEntrySheet: MutableState<Boolean>,
    profileSettingsRequested: MutableState<Boolean>,
    onNavigateToChat: (String) -> Unit,
    onNavigateToLitOnlyChats: () -> Unit,
    showChatListLoadingIndicator: MutableState<Boolean>,
    chatUnreadOnly: MutableState<Boolean>,
) {
    // 0 is home and 1 is chats; every other value falls through to the profile screen.
    when (selectedItem.intValue) {
        0 -> Box(modifier = Modifier.fillMaxSize()) {
            val contentColor = Color(uiContentColor)
            // Moved down by pullDistance so the envelopes follow the finger. The top padding
            // leaves 56 dp under the inset, and in express mode the bottom keeps room for the
            // input body plus 16 dp.
            ExpressEnvelopeStack(
                moments = moments.value,
                statuses = expressMomentStatusItems,
                diaryRepository = diaryRepository,
                chatRepository = chatRepository,
                stickerRepository = stickerRepository,
                onNavigateToUserProfile = onNavigateToUserProfile,
                onReEditRejectedDiary = { diaryOid, brief ->
                    // The rejected diary's text becomes a new draft; publishing it deletes the
                    // original (see HomeScreen's composer result).
                    val draft = draftStore.startNewDraft(DiaryDraft(content = brief))
                    pendingRejectedReEditClientId.value = draft.clientId
                    pendingRejectedReEditDiaryOid.value = diaryOid
                    draftPreview.value = brief
                    if (isExpressMode) {
                        // The current mode decides which composer opens; both paths receive the
                        // same bounds and preview that were just set.
                        HomeScreenBoxContent.openExpressCreate(
                            haptic, density, screenHeightPx, screenWidthPx, context, createDiaryLauncher,
                            floatingHeight, expressComposerBounds, classicComposerBounds, draftPreview,
                        )
                    } else {
                        HomeScreenBoxContent.openClassicCreate(
                            haptic, density, screenHeightPx, screenWidthPx, context, createDiaryLauncher,
                            floatingHeight, expressComposerBounds, classicComposerBounds, draftPreview,
                        )
                    }
                },
                modifier = Modifier
                    .fillMaxSize()
                    .graphicsLayer { translationY = pullDistance.value },
                contentPadding = PaddingValues(
                    top = innerPadding.calculateTopPadding() + 56.dp,
                    bottom = innerPadding.calculateBottomPadding() +
                        if (isExpressMode) expressInputBodyHeight + 16.dp else 0.dp,
                ),
                focusedDiaryOid = firstRun?.savedDiaryOid,
                onRectChanged = { firstMatchBounds.value = it },
            )

            // Pull hint above the envelopes, fading in with the pull.
            if (isPullEnabled && pullDistance.value > 0f) {
                // Alpha grows with the pull; with a 288 px threshold, a 144 px pull gives 0.5. The
                // text changes to the release prompt once progress reaches 1.
                val progress = (pullDistance.value / pullThreshold).coerceIn(0f, 1f)
                Text(
                    text = if (progress >= 1f) "松手拉一拉" else "下拉拉一拉",
                    modifier = Modifier
                        .align(Alignment.TopCenter)
                        .padding(top = innerPadding.calculateTopPadding())
                        .statusBarsPadding()
                        .graphicsLayer { alpha = progress },
                    color = contentColor,
                    fontSize = 13.sp,
                    fontFamily = wqyMicrohei,
                )
            }

            // Home settings entry (mode, background, help, more settings).
            IconButton(
                onClick = {
                    performTabHaptic(haptic)
                    showHomeSettingsEntrySheet.value = true
                },
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .statusBarsPadding()
                    .padding(top = innerPadding.calculateTopPadding(), end = 8.dp),
            ) {
                // Tinted with the content colour, so it is white over a custom picture.
                AppIcon(imageVector = AppIcons.More, contentDescription = "首页设置", tint = contentColor)
            }

            // Express mode's own input box at the bottom of home, sized by expressInputBodyHeight.
            if (isExpressMode) {
                Box(
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .padding(bottom = innerPadding.calculateBottomPadding() + 8.dp)
                        .padding(horizontal = 16.dp)
                        .fillMaxWidth()
                        .height(expressInputBodyHeight)
                        .graphicsLayer {
                            // Scaled in the graphics layer, so the bounce does not change the
                            // box's layout size.
                            scaleX = expressInputScale.value
                            scaleY = expressInputScale.value
                        }
                        .onGloballyPositioned { coords ->
                            val r = coords.boundsInWindow()
                            // Recorded on every layout so the express composer can open from the
                            // box's position.
                            expressComposerBounds.value = ComposerSourceBounds(r.left, r.top, r.width, r.height)
                        }
                        .clip(RoundedCornerShape(24.dp))
                        .background(MaterialTheme.colorScheme.surface)
                        .clickable {
                            // The bounce to 0.97 and back runs in the screen scope alongside the
                            // composer opening, without delaying it.
                            scope.launch {
                                expressInputScale.animateTo(0.97f)
                                expressInputScale.animateTo(1f)
                            }
                            HomeScreenBoxContent.openExpressCreate(
                                haptic, density, screenHeightPx, screenWidthPx, context, createDiaryLauncher,
                                floatingHeight, expressComposerBounds, classicComposerBounds, draftPreview,
                            )
                        }
                        .padding(20.dp),
                    contentAlignment = Alignment.TopStart,
                ) {
                    // Shows up to four lines of the draft; with no draft text it shows the writing
                    // prompt instead.
                    if (draftPreview.value.isNotBlank()) {
                        Text(
                            text = draftPreview.value,
                            color = MaterialTheme.colorScheme.onSurface,
                            maxLines = 4,
                            overflow = TextOverflow.Ellipsis,
                            fontFamily = wqyMicrohei,
                        )
                    } else {
                        WritingInspirationPrompt(selectedWritingTopic = null, canOfferWritingInspiration = false)
                    }
                }
            }
        }

        // The chat list is padded by the scaffold's insets on all sides.
        1 -> Box(modifier = Modifier.fillMaxSize().padding(innerPadding)) {
            // The list keeps its scroll position while other tabs are shown.
            chatListSaveableStateHolder.SaveableStateProvider("home_chat_list") {
                // Back from the list returns to the home tab rather than leaving the screen.
                ChatListScreen(
                    chatRepository = chatRepository,
                    onEnterChat = onNavigateToChat,
                    onViewProfile = onNavigateToUserProfile,
                    onBack = { selectedItem.intValue = 0 },
                    modifier = Modifier.fillMaxSize(),
                    unreadOnly = chatUnreadOnly.value,
                )
            }
        }

        else -> MyProfileScreen(
            authRepository = repository,
            diaryRepository = diaryRepository,
            chatRepository = chatRepository,
            onBack = null,
            onUserClick = onNavigateToUserProfile,
            onDiaryClick = onNavigateToDiaryDetail,
            isTopLevel = true,
            onNavigateToSettings = onNavigateToSettings,
            onNavigateToPrivacySettings = onNavigateToPrivacySettings,
            settingsRequested = profileSettingsRequested,
            modifier = Modifier.padding(bottom = innerPadding.calculateBottomPadding()),
        )
    }
}

/** 全屏铺底，不留系统栏边距。 */
@Composable
internal fun HomeFullBleedBackground(content: @Composable BoxScope.() -> Unit) {
    // Fills the whole window; any inset padding is up to the content.
    Box(modifier = Modifier.fillMaxSize(), content = content)
}

/** 自定义首页背景图；深色模式下压暗一层。 */
@Composable
internal fun HomeBackgroundImage(customUrl: String, isDark: Boolean) {
    // Crop scales the picture to cover the screen and trims the overflow.
    AsyncImage(
        model = customUrl,
        contentDescription = null,
        modifier = Modifier.fillMaxSize(),
        contentScale = ContentScale.Crop,
    )
    if (isDark) {
        // In dark mode a 35% black layer dims the picture.
        Box(modifier = Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.35f)))
    }
}

/** 没有自定义背景时，主题色淡淡地渐入背景色。 */
@Composable
internal fun HomeGradientBackground(currentPrimaryColor: Long, isAppDark: Boolean) {
    val background = MaterialTheme.colorScheme.background
    // The primary colour tint is stronger in dark mode (16%) than in light mode (10%).
    val tint = Color(currentPrimaryColor).copy(alpha = if (isAppDark) 0.16f else 0.10f)
    // A solid background goes first, then a vertical gradient from the tint at the top to that
    // background at the bottom.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(background)
            .background(Brush.verticalGradient(listOf(tint, background))),
    )
}

/**
 * 首页设置面板：全部已读、切换模式、修改背景、使用帮助、更多设置（去「我的」页的设置入口）。
 * 每一项都先收起面板。
 */
@Composable
internal fun ColumnScope.HomeSettingsSheetContent(
    haptic: HapticFeedback,
    homeMode: HomeMode,
    scope: CoroutineScope,
    repository: AuthRepository,
    context: Context,
    targetMode: HomeMode,
    homeBackgroundPickerLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    selectedItem: MutableIntState,
    moments: State<List<Moment>>,
    isReadingAllMoments: MutableState<Boolean>,
    showHomeSettingsEntrySheet: MutableState<Boolean>,
    showReadAllMoments: MutableState<Boolean>,
    isUpdatingHomeMode: MutableState<Boolean>,
    switchModeTitle: String,
    isUploadingHomeBackground: MutableState<Boolean>,
    pendingHomeBackgroundPicker: MutableState<Boolean>,
    showHomeBackgroundPermissionPurposeDialog: MutableState<Boolean>,
    showUsageHelpSheet: MutableState<Boolean>,
    profileOpenedForSettings: MutableState<Boolean>,
    profileSettingsRequested: MutableState<Boolean>,
) {
    // Transparent items let the sheet's own colour show through.
    val itemColors = ListItemDefaults.colors(containerColor = Color.Transparent)
    Column(modifier = Modifier.fillMaxWidth().padding(bottom = 24.dp)) {
        // Only envelopes can be read, so the item shows while there are some.
        if (moments.value.isNotEmpty()) {
            // Closes the sheet and then opens the read-all confirmation in HomeScreen; it is
            // disabled while a read-all is running.
            ListItem(
                headlineContent = { ComposableSingletonsHomeScreenKt23() },
                leadingContent = {
                    AppIcon(
                        imageVector = LucidIcon.CheckCheck,
                        contentDescription = null,
                        modifier = Modifier.size(20.dp),
                        tint = MaterialTheme.colorScheme.onSurfaceVariant,
                        strokeWidth = 1.6f,
                    )
                },
                modifier = Modifier.clickable(enabled = !isReadingAllMoments.value) {
                    performTabHaptic(haptic)
                    showHomeSettingsEntrySheet.value = false
                    showReadAllMoments.value = true
                },
                colors = itemColors,
            )
        }
        ListItem(
            headlineContent = { Text(switchModeTitle, fontFamily = wqyMicrohei) },
            leadingContent = { ComposableSingletonsHomeScreenKt3() },
            modifier = Modifier.clickable(enabled = !isUpdatingHomeMode.value) {
                // The sheet closes first and switchHomeMode then handles targetMode; the item is
                // disabled while a switch is in progress.
                showHomeSettingsEntrySheet.value = false
                HomeScreenBoxContent.switchHomeMode(
                    homeMode, haptic, scope, isUpdatingHomeMode, repository, context, targetMode,
                )
            },
            colors = itemColors,
        )
        ListItem(
            headlineContent = { ComposableSingletonsHomeScreenKt4() },
            leadingContent = { ComposableSingletonsHomeScreenKt5() },
            modifier = Modifier.clickable(enabled = !isUploadingHomeBackground.value) {
                // Disabled while an upload is running; otherwise it closes the sheet and either
                // opens the picker or starts the permission flow.
                performTabHaptic(haptic)
                showHomeSettingsEntrySheet.value = false
                openHomeBackgroundPicker(
                    context, homeBackgroundPickerLauncher, pendingHomeBackgroundPicker,
                    showHomeBackgroundPermissionPurposeDialog,
                )
            },
            colors = itemColors,
        )
        ListItem(
            headlineContent = { ComposableSingletonsHomeScreenKt6() },
            leadingContent = { ComposableSingletonsHomeScreenKt7() },
            modifier = Modifier.clickable {
                performTabHaptic(haptic)
                showHomeSettingsEntrySheet.value = false
                // Opens the help sheet on demand, even if it has been marked as shown.
                showUsageHelpSheet.value = true
            },
            colors = itemColors,
        )
        ListItem(
            headlineContent = { ComposableSingletonsHomeScreenKt8() },
            leadingContent = { ComposableSingletonsHomeScreenKt9() },
            modifier = Modifier.clickable {
                performTabHaptic(haptic)
                showHomeSettingsEntrySheet.value = false
                // This flag enables the BackHandler in HomeScreen, so back from the profile
                // returns to home.
                profileOpenedForSettings.value = true
                // Passed to MyProfileScreen as settingsRequested; both flags are set before the
                // tab switch that composes it.
                profileSettingsRequested.value = true
                selectedItem.intValue = 2
            },
            colors = itemColors,
        )
    }
}

/** 关闭使用帮助，并记下已看过。 */
internal fun dismissUsageHelp(showUsageHelpSheet: MutableState<Boolean>) {
    // Hides the sheet and records it as seen, which lets the update check and launch popup run.
    showUsageHelpSheet.value = false
    HomeUsageHelpStore.markShown()
}

/** 使用帮助：左右翻看的帮助图。 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun UsageHelpBottomSheet(onDismiss: () -> Unit) {
    val context = LocalContext.current
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // Null while the images load.
    val helpImages = remember { mutableStateOf<List<ImageBitmap>?>(null) }
    LaunchedEffect(Unit) {
        // The assets are decoded on the IO dispatcher, once each time the sheet enters
        // composition.
        helpImages.value = withContext(Dispatchers.IO) { loadHelpImages(usageHelpAssetPaths, context) }
    }
    // Before loading, the page count is the number of asset paths (4); afterwards it is the number
    // of images actually loaded.
    val pagerState = rememberPagerState(pageCount = { helpImages.value?.size ?: usageHelpAssetPaths.size })
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = MaterialTheme.colorScheme.surface,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp)
                .padding(bottom = 24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                text = "使用帮助",
                fontSize = 18.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = wqyMicrohei,
            )
            Spacer(modifier = Modifier.height(16.dp))
            // Each page reads the shared image state for its index.
            HorizontalPager(state = pagerState, modifier = Modifier.fillMaxWidth()) { page ->
                UsageHelpPage(page, helpImages)
            }
            Spacer(modifier = Modifier.height(12.dp))
            // The counter is 1-based, so the first of four pages shows "1 / 4".
            Text(
                text = "${pagerState.currentPage + 1} / ${pagerState.pageCount}",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 12.sp,
            )
            Spacer(modifier = Modifier.height(16.dp))
            // The button and swiping the sheet away call the same dismiss, which also marks help
            // shown.
            Button(onClick = onDismiss, modifier = Modifier.fillMaxWidth().height(46.dp)) {
                Text("知道了", fontFamily = wqyMicrohei)
            }
        }
    }
}

/** 表达者模式解锁后的庆祝层；出现即记为已庆祝。 */
@Composable
internal fun UnlockCelebrationOverlay(onDismiss: () -> Unit) {
    // Marks the celebration shown as soon as the overlay enters composition, before any tap.
    LaunchedEffect(Unit) { HomeModeStore.markUnlockCelebrationShown() }
    // A tap anywhere on the scrim dismisses, just like the button.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.5f))
            .clickable(onClick = onDismiss),
        contentAlignment = Alignment.Center,
    ) {
        Surface(
            shape = RoundedCornerShape(24.dp),
            color = MaterialTheme.colorScheme.surface,
            modifier = Modifier.padding(32.dp),
        ) {
            Column(
                modifier = Modifier.padding(24.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                AppIcon(
                    imageVector = LucidIcon.Sparkles,
                    contentDescription = null,
                    modifier = Modifier.size(40.dp),
                    tint = MaterialTheme.colorScheme.primary,
                )
                Text("表达者模式已解锁", fontSize = 20.sp, fontWeight = FontWeight.Bold, fontFamily = wqyMicrohei)
                Text(
                    "首页会用同频信封接住你写下的每一篇。",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontFamily = wqyMicrohei,
                )
                TextButton(onClick = onDismiss) { Text("知道了", fontFamily = wqyMicrohei) }
            }
        }
    }
}

/**
 * 首页下拉「拉一拉」：手指下拉的一半是显示的距离（最多 1.5 倍阈值），松手时过了阈值就拉取，否则弹回。
 * 只在 Initial 阶段旁观手势，不消费，里面的列表照常滚动。
 */
internal suspend fun PointerInputScope.pullToRefreshGesture(
    isPullToRefreshEnabled: Boolean,
    pullGestureActive: AtomicBoolean,
    dragPullDistance: FloatArray,
    pullDistance: Animatable<Float, AnimationVector1D>,
    pullThreshold: Float,
    isPro: Boolean,
    scope: CoroutineScope,
    isRefreshing: MutableState<Boolean>,
    haptic: HapticFeedback,
    diaryRepository: DiaryRepository,
    onboardingTour: OnboardingTour,
    context: Context,
    showUnlockAdDialog: MutableState<Boolean>,
    pullUpdates: Channel<Float>,
) {
    // The flag is checked once per call, so a change only takes effect when the calling pointer
    // input restarts with it as a key.
    if (!isPullToRefreshEnabled) return
    awaitEachGesture {
        // The Initial pass sees each event before the children and does not require it unconsumed,
        // so list scrolling still starts a pull.
        val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
        // Each new gesture starts from zero travel.
        dragPullDistance[0] = 0f
        // A pull already running ignores new gestures until it settles.
        pullGestureActive.set(!isRefreshing.value)
        while (true) {
            val event = awaitPointerEvent(PointerEventPass.Initial)
            // Only the first finger is followed; the gesture ends when that pointer disappears or
            // lifts.
            val change = event.changes.firstOrNull { it.id == down.id } ?: break
            if (!change.pressed) break
            if (pullGestureActive.get()) {
                // An upward move gives a negative dy and shrinks the travel.
                val dy = change.position.y - change.previousPosition.y
                // The travel is clamped at 0, so swiping up never builds a negative pull.
                dragPullDistance[0] = (dragPullDistance[0] + dy).coerceAtLeast(0f)
                // The shown distance is half the travel, capped at 1.5 times the threshold. With a
                // 288 px threshold, 400 px of travel shows 200 and 1000 px shows 432.
                pullUpdates.trySend((dragPullDistance[0] * 0.5f).coerceAtMost(pullThreshold * 1.5f))
            }
        }
        // Clearing the flag first makes the collector drop any update still in the channel, so it
        // cannot undo the spring back.
        if (pullGestureActive.getAndSet(false)) {
            // Release decides the outcome: 600 px of travel shows 300, which meets a 288 px
            // threshold and pulls, while 500 px shows 250 and springs back.
            if (dragPullDistance[0] * 0.5f >= pullThreshold) {
                HomeScreenBoxContent.performPull(
                    scope, isRefreshing, haptic, diaryRepository, onboardingTour, isPro, context,
                    pullDistance, showUnlockAdDialog,
                )
            } else {
                // Below the threshold the indicator animates back to zero in the screen scope.
                scope.launch { resetPullDistance(pullDistance) }
            }
        }
    }
}

/** 页面气泡即将弹出时，先接住并吞掉点按，免得点到下面的内容。 */
internal suspend fun PointerInputScope.consumePendingPageTap() {
    awaitEachGesture {
        // The first touch is consumed so nothing underneath sees the press.
        awaitFirstDown(requireUnconsumed = false).consume()
        // Every change is consumed until no pointer is pressed, which swallows drags and
        // multi-finger taps too.
        do {
            val event = awaitPointerEvent()
            event.changes.forEach { it.consume() }
        } while (event.changes.any { it.pressed })
    }
}
