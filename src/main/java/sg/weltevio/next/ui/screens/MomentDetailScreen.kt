/*
 * Shows matched moments one per page and handles reading, lighting, replying and refilling them.
 * MomentDetailScreen owns the shared state: the moment list, the like maps, refill state, the
 * quota dialog, and the oids viewed or lit. It passes all of this to MomentDetailDialogContent.
 * DetailSurface hosts the pager, whose pages come from MomentDetailPagerPage. MomentDetailPage
 * reads its moment while visible and, once the moment is lit, offers text and sticker replies
 * through ChatRepository. requestRefill appends newly matched moments and moves the pager to them,
 * or opens the quota sheet when the refill quota is used up.
 */
package sg.weltevio.next.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.MoreVert
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.DialogWindowProvider
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import sg.weltevio.next.ads.PangleExpressFeedAd
import sg.weltevio.next.NextApplication
import sg.weltevio.next.data.local.AppThemeMode
import sg.weltevio.next.data.local.OnboardingStore
import sg.weltevio.next.data.local.ThemeStore
import sg.weltevio.next.data.api.NetworkModule
import sg.weltevio.next.data.repository.ChatRepository
import sg.weltevio.next.data.repository.DiaryRepository
import sg.weltevio.next.data.repository.MomentRefillQuotaExceededException
import sg.weltevio.next.data.repository.StickerRepository
import sg.weltevio.next.domain.model.Moment
import sg.weltevio.next.domain.model.MomentStickerItem
import sg.weltevio.next.pull.PullSignals
import sg.weltevio.next.pull.rememberPullSignalPagerTracker
import sg.weltevio.next.ui.components.AvatarWithFrame
import sg.weltevio.next.ui.components.BlockUserDialog
import sg.weltevio.next.ui.components.DiaryImageGrid
import sg.weltevio.next.ui.components.ProBadge
import sg.weltevio.next.ui.components.ReportUserDialog
import sg.weltevio.next.ui.components.ResourceUnlockSheet
import sg.weltevio.next.ui.components.findComponentActivity
import sg.weltevio.next.ads.ResourceUnlockAdDispatcher
import sg.weltevio.next.data.model.MembershipEntrySource
import sg.weltevio.next.ui.screens.onboarding.OnboardingTour
import sg.weltevio.next.ui.theme.appThemeFill
import sg.weltevio.next.ui.theme.wqyMicrohei

/**
 * Pager over matched moments, one moment per page, with a refill page after the last one when
 * [openedFromEnvelope] allows asking for more. The moments viewed or lit while the screen was
 * shown are reported through [onMomentsRead] when it leaves composition.
 */
@Composable
fun MomentDetailScreen(
    moments: List<Moment>,
    initialMomentOid: String?,
    diaryRepository: DiaryRepository,
    chatRepository: ChatRepository,
    stickerRepository: StickerRepository,
    onBack: () -> Unit,
    onMomentAction: (Moment, Boolean) -> Unit,
    onMomentsRead: (List<Moment>) -> Unit,
    onNavigate: (String) -> Unit,
    onContinueOpening: (List<Moment>) -> Unit = {},
    onRefillChange: (Boolean) -> Unit = {},
    interactionEnabled: Boolean = true,
    openedFromEnvelope: Boolean = false,
    modifier: Modifier = Modifier,
    showCloseButton: Boolean = true,
    asDialog: Boolean = false,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val themeMode by ThemeStore.appThemeMode
    // Follows the app's theme setting, and consults the system setting only in SYSTEM mode.
    val isAppDark = themeMode == AppThemeMode.DARK || (themeMode == AppThemeMode.SYSTEM && isSystemInDarkTheme())
    val backgroundColor = MaterialTheme.colorScheme.background

    // Remembered without a key, so the pager keeps its own list. Later changes to moments reach it
    // only through the effect below, which appends and never replaces.
    val detailMoments = remember { mutableStateOf(moments) }
    // Moments the caller adds later are appended; moments already shown keep their pages.
    LaunchedEffect(moments) {
        // shown.add returns false for an oid already present, so one filter drops both moments
        // already shown and repeats inside the new list. For example, shown {a, b} and moments [a,
        // b, c, c] give added [c].
        val shown = detailMoments.value.mapTo(mutableSetOf()) { it.oid }
        val added = moments.filter { shown.add(it.oid) }
        if (added.isNotEmpty()) detailMoments.value = detailMoments.value + added
    }
    // Only the matches of one of the user's own diaries can be refilled; pulled cards cannot.
    val canRefill = openedFromEnvelope && moments.isNotEmpty() && moments.none { it.diary_oid == "PULL" }
    // Computed once. An oid not in the list gives -1, which coerceAtLeast turns into page 0.
    val initialPage = remember { moments.indexOfFirst { it.oid == initialMomentOid }.coerceAtLeast(0) }
    // The page count reads detailMoments, so appended moments grow the pager, and the extra page
    // after the last moment is the refill page. For example, 3 moments with refill allowed give 4
    // pages, the refill page at index 3.
    val pagerState = rememberPagerState(initialPage = initialPage) {
        detailMoments.value.size + if (canRefill) 1 else 0
    }
    // Both maps are keyed by moment oid and held above the pager, so a page scrolled away and back
    // keeps its lit state.
    val likedStates = remember { mutableStateMapOf<String, Boolean>() }
    val confirmedLikedStates = remember { mutableStateMapOf<String, Boolean>() }
    val refillState = remember { mutableStateOf<MomentRefillUiState>(MomentRefillUiState.Idle) }
    val quotaDialogState = remember { mutableStateOf<MomentRefillQuotaDialogState?>(null) }
    val likedMomentOids = remember { mutableStateOf(emptySet<String>()) }
    val viewedMomentOids = remember { mutableStateOf(emptySet<String>()) }
    // Set from the feed ad's touch callback. While it is true, swiping the pager is turned off.
    val feedAdTouchActive = remember { mutableStateOf(false) }

    rememberPullSignalPagerTracker(pagerState, detailMoments.value)

    // The current page's moment counts as viewed (a refill puts its first match on the page the
    // refill page held); the tour follows the paging.
    LaunchedEffect(pagerState) {
        // getOrNull returns null for the refill page, whose index equals the list size, so that
        // page never adds an oid.
        snapshotFlow { pagerState.currentPage to detailMoments.value.size }.collect { (page, _) ->
            detailMoments.value.getOrNull(page)?.let { viewedMomentOids.value = viewedMomentOids.value + it.oid }
            OnboardingTour.pageChanged(page, detailMoments.value.size)
        }
    }

    // Non-null only when this view sits inside a dialog window. That window and its current status
    // bar colour are passed to the disposal.
    val dialogWindow = (LocalView.current.parent as? DialogWindowProvider)?.window
    // rememberUpdatedState lets the one-time disposal read the latest list and callback rather
    // than those captured when the effect started.
    val currentMoments = rememberUpdatedState(detailMoments.value)
    val currentOnRead = rememberUpdatedState(onMomentsRead)
    // Keyed on Unit, so it is set up once and disposed once, when the screen leaves composition,
    // not when moments change.
    DisposableEffect(Unit) {
        momentDetailScreenDisposal(
            asDialog = asDialog,
            window = dialogWindow,
            originalColor = dialogWindow?.statusBarColor,
            currentMoments = currentMoments,
            viewedMomentOids = viewedMomentOids,
            likedMomentOids = likedMomentOids,
            currentOnRead = currentOnRead,
        )
    }

    Box(modifier = modifier.fillMaxSize()) {
        MomentDetailDialogContent(
            backgroundColor = backgroundColor,
            isAppDark = isAppDark,
            modifier = Modifier.fillMaxSize(),
            contentAlpha = 1f,
            pagerState = pagerState,
            tourLocksPaging = OnboardingTour.locksDetailPaging,
            detailMoments = detailMoments,
            showInteraction = interactionEnabled,
            likedStates = likedStates,
            canRefill = canRefill,
            feedAdTouchActive = feedAdTouchActive,
            onRefillActiveChanged = onRefillChange,
            scope = scope,
            diaryRepository = diaryRepository,
            onMomentsAppended = onContinueOpening,
            onDismiss = onBack,
            confirmedLikedStates = confirmedLikedStates,
            chatRepository = chatRepository,
            stickerRepository = stickerRepository,
            onLikeUpdated = onMomentAction,
            onNavigateToUserProfile = onNavigate,
            asDialog = asDialog,
            refillState = refillState,
            quotaDialogState = quotaDialogState,
            likedMomentOids = likedMomentOids,
            context = context,
        )
        // The close button reports its window bounds to the onboarding tour on every layout pass.
        if (showCloseButton) {
            IconButton(
                onClick = onBack,
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .statusBarsPadding()
                    .padding(4.dp)
                    .onGloballyPositioned { OnboardingTour.closeBounds = it.boundsInWindow() },
            ) {
                Icon(Icons.Rounded.Close, contentDescription = "关闭", tint = MaterialTheme.colorScheme.onSurface)
            }
        }
    }

    // As with the pull quota, a used-up refill quota offers a video, the store's refill pack or Pro;
    // a confirmed video refills at once.
    quotaDialogState.value?.let { dialog ->
        val quota = dialog.quota
        ResourceUnlockSheet(
            resourceType = "ECHO_REFILL",
            title = "续杯次数用完了",
            message = if (quota != null) {
                "今天已续杯 ${quota.used} 次（含 ${quota.included} 次），剩余购买次数 ${quota.purchasedRemaining}。"
            } else {
                "续杯额度不足"
            },
            dailyLimit = quota?.included,
            isPro = quota?.isPro == true,
            onDismiss = { quotaDialogState.value = null },
            onWatchAd = {
                val activity = context.findComponentActivity()
                if (activity != null) {
                    // The sheet closes before the ad is shown. An ad closed without reward reopens
                    // the same dialog state, while a reward starts a refill straight away.
                    quotaDialogState.value = null
                    ResourceUnlockAdDispatcher.tryShow(
                        activity = activity,
                        resourceType = "ECHO_REFILL",
                        onRewarded = {
                            requestRefill(onRefillChange, scope, refillState, detailMoments, diaryRepository, onContinueOpening, pagerState, quotaDialogState)
                        },
                        onClosedWithoutReward = {
                            Toast.makeText(context, "视频未看完，未能解锁", Toast.LENGTH_SHORT).show()
                            quotaDialogState.value = dialog
                        },
                    )
                }
            },
            onOpenStore = {
                quotaDialogState.value = null
                StoreActivity.open(context, resourceType = "ECHO_REFILL")
            },
            onOpenPro = {
                quotaDialogState.value = null
                ProActivity.open(context, source = MembershipEntrySource.ECHO_REFILL)
            },
        )
    }
}

/**
 * The pager itself, with the page position and, when refilling is possible, the "续杯" entry that
 * scrolls to the refill page.
 */
@Composable
internal fun DetailSurface(
    modifier: Modifier,
    contentAlpha: Float,
    backgroundColor: Color,
    pagerState: PagerState,
    tourLocksPaging: Boolean,
    detailMoments: MutableState<List<Moment>>,
    showInteraction: Boolean,
    likedStates: SnapshotStateMap<String, Boolean>,
    canRefill: Boolean,
    feedAdTouchActive: MutableState<Boolean>,
    isAppDark: Boolean,
    onRefillActiveChanged: (Boolean) -> Unit,
    scope: CoroutineScope,
    diaryRepository: DiaryRepository,
    onMomentsAppended: (List<Moment>) -> Unit,
    onDismiss: () -> Unit,
    confirmedLikedStates: SnapshotStateMap<String, Boolean>,
    chatRepository: ChatRepository,
    stickerRepository: StickerRepository,
    onLikeUpdated: (Moment, Boolean) -> Unit,
    onNavigateToUserProfile: (String) -> Unit,
    asDialog: Boolean,
    refillState: MutableState<MomentRefillUiState>,
    quotaDialogState: MutableState<MomentRefillQuotaDialogState?>,
    likedMomentOids: MutableState<Set<String>>,
    context: Context,
) {
    // The page renderer is rebuilt only when a listed input changes. The state holders left out of
    // the keys are passed as the same remembered objects, and their contents are read through
    // them.
    val pagerPage = remember(
        isAppDark, detailMoments, onRefillActiveChanged, scope, diaryRepository, onMomentsAppended,
        pagerState, onDismiss, chatRepository, stickerRepository, onLikeUpdated, onNavigateToUserProfile,
        showInteraction, asDialog,
    ) {
        MomentDetailPagerPage(
            isAppDark, detailMoments, onRefillActiveChanged, scope, diaryRepository, onMomentsAppended,
            pagerState, onDismiss, likedStates, confirmedLikedStates, chatRepository, stickerRepository,
            onLikeUpdated, onNavigateToUserProfile, showInteraction, asDialog, refillState, quotaDialogState,
            likedMomentOids, feedAdTouchActive,
        )
    }
    Box(
        modifier = modifier
            .background(backgroundColor)
            .graphicsLayer { alpha = contentAlpha },
    ) {
        // Swiping needs interaction on, no paging lock from the tour, and no feed ad holding the
        // touch. Scrolls started from code, such as the refill pill, still run.
        HorizontalPager(
            state = pagerState,
            modifier = Modifier.fillMaxSize(),
            userScrollEnabled = showInteraction && !tourLocksPaging && !feedAdTouchActive.value,
        ) { page ->
            with(pagerPage) { Content(page) }
        }
        // Counts moments only; the refill page is not included.
        val count = detailMoments.value.size
        Row(
            modifier = Modifier
                .align(Alignment.TopCenter)
                .statusBarsPadding()
                .padding(top = 14.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (count > 0) {
                // coerceAtMost keeps the counter at n / n on the refill page. For example, with 5
                // moments the refill page at index 5 shows 5 / 5, not 6 / 5.
                Text(
                    text = "${(pagerState.currentPage + 1).coerceAtMost(count)} / $count",
                    color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
                    fontSize = 12.sp,
                    fontFamily = wqyMicrohei,
                )
            }
            if (canRefill) {
                // The pill is highlighted on the refill page, whose index is at least count, and a
                // tap scrolls there.
                val selected = pagerState.currentPage >= count
                val themeFill = appThemeFill()
                val primaryColor = MaterialTheme.colorScheme.primary
                Surface(
                    onClick = { scope.launch { scrollToRefillPage(pagerState, count) } },
                    shape = RoundedCornerShape(999.dp),
                    color = if (selected) themeFill.fill else primaryColor.copy(alpha = 0.1f),
                ) {
                    Box(Modifier.padding(vertical = 4.dp)) {
                        DetailSurfaceRow(selected, themeFill, primaryColor)
                    }
                }
            }
        }
    }
}

/** Colours of the detail page, taken from the app theme. */
@Composable
private fun momentDetailVisualTheme(isDark: Boolean): MomentDetailVisualTheme {
    // Every colour comes from the current MaterialTheme scheme; isDark is carried along and does
    // not pick any colour here.
    val scheme = MaterialTheme.colorScheme
    return MomentDetailVisualTheme(
        background = scheme.background,
        card = scheme.surface,
        ink = scheme.onSurface,
        inkSoft = scheme.onSurface.copy(alpha = 0.72f),
        inkFaint = scheme.onSurface.copy(alpha = 0.45f),
        accent = scheme.primary,
        onAccent = scheme.onPrimary,
        accentSoft = scheme.primary.copy(alpha = 0.14f),
        divider = scheme.outlineVariant,
        inputBg = scheme.surfaceVariant,
        isDark = isDark,
    )
}

/**
 * One matched moment: the other person's diary, the light button, and once lit, the reply panel
 * with the author, quick stickers and a text reply. The moment is marked read on the server when
 * its page becomes the current one.
 */
@Composable
internal fun MomentDetailPage(
    moment: Moment,
    isLiked: Boolean,
    onIsLikedChange: (Boolean) -> Unit,
    onDismiss: () -> Unit,
    diaryRepository: DiaryRepository,
    chatRepository: ChatRepository,
    stickerRepository: StickerRepository,
    onLikeUpdated: (Moment, Boolean) -> Unit,
    onNavigateToUserProfile: (String) -> Unit,
    showInteraction: Boolean,
    isVisible: Boolean,
    asDialog: Boolean,
    onFeedAdTouchActiveChange: (Boolean) -> Unit,
    actualIsLiked: Boolean,
    onActualIsLikedChange: (Boolean) -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val density = LocalDensity.current
    val themeMode by ThemeStore.appThemeMode
    val visualTheme = momentDetailVisualTheme(
        themeMode == AppThemeMode.DARK || (themeMode == AppThemeMode.SYSTEM && isSystemInDarkTheme()),
    )
    // Null when the application is not NextApplication or no user is cached. The profile hint and
    // its dismiss and viewed bookkeeping are then skipped.
    val userStore = (context.applicationContext as? NextApplication)?.userStore
    val userOid = userStore?.cachedUser?.oid
    // Keyed on the moment oid, so a new moment starts from the name it carries. The state object
    // is also handed to handleLikeUpdate.
    val diaryOwnerName = remember(moment.oid) { mutableStateOf(moment.matched_diary_owner_name.orEmpty()) }
    var showMenu by remember { mutableStateOf(false) }
    val showReportDialog = remember { mutableStateOf(false) }
    val showBlockDialog = remember { mutableStateOf(false) }

    // Viewing a moment reads it: pulled cards through the pull API, matches through moment/read.
    LaunchedEffect(moment.oid, isVisible) {
        // Keyed on oid and visibility, so it runs again each time the page becomes visible. Hidden
        // pages and promotional moments are skipped.
        if (!isVisible || moment.isPromotional) return@LaunchedEffect
        OnboardingTour.prefetchGreeting(moment.matched_diary_oid)
        if (moment.diary_oid == "PULL") {
            diaryRepository.pullRead(moment.oid)
        } else {
            diaryRepository.markMomentAsRead(moment.oid, moment.diary_oid, moment.matched_diary_oid)
        }
    }

    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .background(visualTheme.background),
    ) {
        // The bottom padding leaves room for the overlay: 140 dp for the light button, and 300 dp
        // for the reply panel once the moment is lit.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .verticalScroll(rememberScrollState())
                .padding(start = 28.dp, top = 64.dp, end = 28.dp, bottom = if (isLiked) 300.dp else 140.dp),
        ) {
            // Until the moment is lit, or while no name is known, the author is shown as an
            // anonymous match.
            Text(
                text = if (isLiked && diaryOwnerName.value.isNotBlank()) diaryOwnerName.value else "一位同频的人",
                color = visualTheme.inkSoft,
                fontSize = 14.sp,
                fontFamily = wqyMicrohei,
            )
            Spacer(Modifier.height(14.dp))
            Text(
                text = moment.matched_diary_content.orEmpty(),
                color = visualTheme.ink,
                fontSize = 17.sp,
                lineHeight = 28.sp,
                fontFamily = wqyMicrohei,
            )
            if (moment.matched_diary_images.isNotEmpty()) {
                Spacer(Modifier.height(16.dp))
                DiaryImageGrid(images = moment.matched_diary_images, onImageClick = { DiaryImageViewerActivity.open(context, moment.matched_diary_images, it) })
            }
            // The server's ad decision for this moment: a feed or banner ad under the diary.
            val ad = moment.ad?.takeIf { it.shouldShow && !it.codeId.isNullOrBlank() }
            // An ad is placed only when the server asks for one and supplies a non-blank code id.
            if (ad != null) {
                Spacer(Modifier.height(24.dp))
                PangleExpressFeedAd(
                    codeId = ad.codeId.orEmpty(),
                    requestId = ad.requestId,
                    adType = ad.adType,
                    bannerAspectRatio = ad.resolvedBannerAspectRatio,
                    onTouchActiveChange = onFeedAdTouchActiveChange,
                )
            }
        }

        // Report and block are hidden for promotional moments and whenever interaction is off.
        if (showInteraction && !moment.isPromotional) {
            Box(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .statusBarsPadding()
                    .padding(4.dp),
            ) {
                IconButton(onClick = { showMenu = true }) {
                    Icon(Icons.Rounded.MoreVert, contentDescription = "更多", tint = visualTheme.inkSoft)
                }
                DropdownMenu(expanded = showMenu, onDismissRequest = { showMenu = false }) {
                    DropdownMenuItem(
                        text = { MomentDetailReportLabel(visualTheme) },
                        onClick = { showMenu = false; showReportDialog.value = true },
                    )
                    DropdownMenuItem(
                        text = { MomentDetailBlockLabel(visualTheme) },
                        onClick = { showMenu = false; showBlockDialog.value = true },
                    )
                }
            }
        }

        // Not lit shows the light button. Lit, with interaction on and not promotional, shows the
        // reply panel. Any other case shows nothing at the bottom.
        if (!isLiked) {
            // Also needs moment.canLike, so a moment that cannot be liked shows the button
            // disabled.
            Button(
                onClick = {
                    scope.launch {
                        handleLikeUpdate(
                            onLikedChange = onIsLikedChange,
                            moment = moment,
                            onLikeUpdated = onLikeUpdated,
                            diaryRepository = diaryRepository,
                            chatRepository = chatRepository,
                            onLikeConfirmedChange = onActualIsLikedChange,
                            diaryOwnerName = diaryOwnerName,
                            likingUserOid = userOid,
                            userStore = userStore,
                        )
                    }
                },
                enabled = showInteraction && moment.canLike,
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .navigationBarsPadding()
                    .padding(bottom = 56.dp)
                    .onGloballyPositioned { OnboardingTour.likeBounds = it.boundsInWindow() },
            ) {
                Text("点亮", fontFamily = wqyMicrohei, fontSize = 16.sp)
            }
        } else if (showInteraction && !moment.isPromotional) {
            val profileHintReadyState = remember { mutableStateOf(false) }
            val authorPanelHeightState = remember { mutableIntStateOf(0) }
            val hintHeightState = remember { mutableIntStateOf(0) }
            val authorRowMeasuredState = remember { mutableStateOf(false) }
            val replyFocusedState = remember { mutableStateOf(false) }
            val focusKeyboardWarmupState = remember { mutableStateOf(false) }
            // Read on each recomposition and converted to dp for the overlay's lift; imeBottom > 0
            // signals that the keyboard is up.
            val imeBottom = WindowInsets.ime.getBottom(density)
            val keyboardLift = MomentKeyboardLift(with(density) { imeBottom.toDp() }, imeBottom > 0)
            // The draft resets when the moment changes. isSending and the sticker states are not
            // keyed.
            var replyText by remember(moment.oid) { mutableStateOf("") }
            var isSending by remember { mutableStateOf(false) }
            val selectedStickerOid = remember { mutableStateOf<String?>(null) }
            val sendingStickerOid = remember { mutableStateOf<String?>(null) }
            var stickers by remember { mutableStateOf<List<MomentQuickSticker>>(emptyList()) }
            // Runs each time the reply panel enters composition. On failure the list stays empty
            // and no sticker pills appear.
            LaunchedEffect(Unit) {
                stickerRepository.listMomentStickerCollections().onSuccess { collections ->
                    stickers = collections.sortedWith(MomentDetailPageStickerSortOrder())
                        .flatMap { collection -> collection.items.map { MomentQuickSticker(it, it.title) } }
                }
            }
            // During the tour the greeting prepared for this match fills an empty reply.
            LaunchedEffect(OnboardingTour.greeting) {
                if (replyText.isBlank() && OnboardingTour.greetingTarget == moment.matched_diary_oid) {
                    replyText = OnboardingTour.greeting
                }
            }
            // Shown only for a known user whose onboarding progress calls for the hint on this
            // diary.
            val showProfileHint = userOid != null &&
                OnboardingStore.progress(userOid).shouldShowProfileHint(moment.diary_oid)
            Box(Modifier.align(Alignment.BottomCenter)) {
                this@BoxWithConstraints.MomentReplyOverlayContent(
                    density = density,
                    showProfileHint = showProfileHint,
                    keyboardLift = keyboardLift,
                    profileHintReadyState = profileHintReadyState,
                    authorPanelHeightState = authorPanelHeightState,
                    hintHeightState = hintHeightState,
                    authorRowMeasuredState = authorRowMeasuredState,
                    replyFocusedState = replyFocusedState,
                    focusKeyboardWarmupState = focusKeyboardWarmupState,
                    panelColor = visualTheme.card,
                    onDismissProfileHint = { userOid?.let { OnboardingStore.dismissProfileHint(it, moment.diary_oid) } },
                    onProfileClick = {
                        if (moment.matched_diary_owner_oid.isNotEmpty()) {
                            // Runs only when the moment carries an owner oid. The open is reported
                            // as a pull signal and recorded as a profile view before navigating.
                            PullSignals.report(context, moment, "profile_open")
                            userOid?.let { OnboardingStore.markProfileViewed(it, moment.diary_oid) }
                            onNavigateToUserProfile(moment.matched_diary_owner_oid)
                        }
                    },
                    stickers = stickers,
                    sendingStickerOid = sendingStickerOid.value.orEmpty(),
                    selectedStickerOid = selectedStickerOid.value.orEmpty(),
                    chipColor = visualTheme.inputBg,
                    panelInk = visualTheme.ink,
                    visualTheme = visualTheme,
                    onStickerClick = { sticker: MomentStickerItem ->
                        scope.launch {
                            sendMomentSticker(sticker, chatRepository, moment, selectedStickerOid, sendingStickerOid, stickerRepository, context)
                        }
                    },
                    tourPledge = null,
                    submissionStatus = {},
                    value = replyText,
                    isSending = isSending,
                    sendLabel = "发送",
                    titleName = diaryOwnerName.value.ifBlank { "TA" },
                    panelMuted = visualTheme.inkFaint,
                    inputColor = visualTheme.inputBg,
                    onValueChange = { replyText = it },
                    onSend = {
                        val text = replyText.trim()
                        if (text.isNotEmpty() && !isSending) {
                            // The blank check and the isSending flag block double sends. The
                            // trimmed text is what gets sent, and replyText is cleared only on
                            // success, so a failed send keeps the draft.
                            scope.launch {
                                isSending = true
                                // A chat with the owner is opened first, and each send gets a
                                // fresh random client id. Either failure shows a toast with the
                                // error message or a fallback, and isSending is reset after both
                                // outcomes.
                                chatRepository.openChat(moment.matched_diary_owner_oid).onSuccess { chat ->
                                    chatRepository.sendMessage(
                                        chatOid = chat.oid,
                                        clientId = UUID.randomUUID().toString(),
                                        messageType = "text",
                                        content = text,
                                    ).onSuccess {
                                        replyText = ""
                                        OnboardingTour.greetingSent()
                                        Toast.makeText(context, "已发送", Toast.LENGTH_SHORT).show()
                                    }.onFailure {
                                        Toast.makeText(context, it.message ?: "发送失败", Toast.LENGTH_SHORT).show()
                                    }
                                }.onFailure {
                                    Toast.makeText(context, it.message ?: "打开会话失败", Toast.LENGTH_SHORT).show()
                                }
                                isSending = false
                            }
                        }
                    },
                    avatarUrl = moment.matched_diary_owner_avatar_path.orEmpty(),
                    avatarFrameId = moment.matchedDiaryOwnerAvatarFrameId.orEmpty(),
                    ownerIsPro = moment.matched_diary_owner_is_pro,
                    diaryTimeText = momentDiaryTimeText(moment.matchedDiaryCreatedAt),
                )
            }
        }
    }

    // The dialog flag is passed into reportMoment.
    if (showReportDialog.value) {
        ReportUserDialog(
            onDismiss = { showReportDialog.value = false },
            onSubmit = { reason, detail ->
                scope.launch { reportMoment(chatRepository, moment, reason, detail, context, showReportDialog) }
            },
        )
    }
    if (showBlockDialog.value) {
        BlockUserDialog(
            onDismiss = { showBlockDialog.value = false },
            onSubmit = { reason, detail ->
                scope.launch {
                    // Blocking receives both the dialog flag and onDismiss, and a missing detail
                    // is passed as an empty string.
                    blockMomentOwner(chatRepository, moment, reason, detail.orEmpty(), diaryRepository, context, onDismiss, showBlockDialog)
                }
            },
        )
    }
}

/** Date of the matched diary; the server sends seconds. Blank when unknown. */
private fun momentDiaryTimeText(createdAtSeconds: Long): String =
    if (createdAtSeconds <= 0L) "" else SimpleDateFormat("M月d日 HH:mm", Locale.CHINA).format(Date(createdAtSeconds * 1000L))

/**
 * The page after the last moment: asks the server for more matches of this diary and shows how
 * the request went.
 */
@Composable
internal fun MomentRefillPage(
    state: MomentRefillUiState,
    isDark: Boolean,
    onRefill: () -> Unit,
    onDismiss: () -> Unit,
) {
    val ink = MaterialTheme.colorScheme.onSurface
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 36.dp),
        verticalArrangement = Arrangement.spacedBy(18.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Each state maps to one line of text; a failure shows its own message.
        val message = when (state) {
            MomentRefillUiState.Idle -> "这些同频都看完啦，要不要再续一杯？"
            MomentRefillUiState.Loading -> "正在为你寻找新的同频…"
            MomentRefillUiState.Empty -> "暂时没有更多同频了，过一会儿再来看看"
            is MomentRefillUiState.Failed -> state.message
        }
        Text(message, color = ink.copy(alpha = if (isDark) 0.86f else 0.78f), fontFamily = wqyMicrohei, fontSize = 16.sp)
        // Failed offers the same button as Idle, so a failed refill can be tried again. Empty
        // leaves only the close button.
        when (state) {
            MomentRefillUiState.Loading -> CircularProgressIndicator()
            MomentRefillUiState.Idle, is MomentRefillUiState.Failed ->
                Button(onClick = onRefill) { Text("续杯", fontFamily = wqyMicrohei) }
            MomentRefillUiState.Empty -> Unit
        }
        OutlinedButton(onClick = onDismiss) { Text("收起", fontFamily = wqyMicrohei) }
    }
}

/**
 * Refills the diary of the loaded moments. New moments are appended to the pager, reported to
 * [onMomentsAppended], and the pager moves to the first of them; a used-up quota opens the quota
 * dialog instead of failing the page.
 */
internal fun requestRefill(
    onRefillActiveChanged: (Boolean) -> Unit,
    scope: CoroutineScope,
    refillState: MutableState<MomentRefillUiState>,
    detailMoments: MutableState<List<Moment>>,
    diaryRepository: DiaryRepository,
    onMomentsAppended: (List<Moment>) -> Unit,
    pagerState: PagerState,
    quotaDialogState: MutableState<MomentRefillQuotaDialogState?>,
) {
    // A running refill is not started twice.
    if (refillState.value == MomentRefillUiState.Loading) return
    // Uses the diary of the first loaded moment; an empty list returns without a request.
    val diaryOid = detailMoments.value.firstOrNull()?.diary_oid ?: return
    scope.launch {
        refillState.value = MomentRefillUiState.Loading
        onRefillActiveChanged(true)
        // New moments are deduplicated against the pager, as the screen does for the caller's
        // additions. Nothing new sets Empty, and the pager does not move.
        diaryRepository.refillMoments(diaryOid).onSuccess { outcome ->
            val shown = detailMoments.value.mapTo(mutableSetOf()) { it.oid }
            val added = outcome.moments.filter { shown.add(it.oid) }
            if (added.isEmpty()) {
                refillState.value = MomentRefillUiState.Empty
            } else {
                // The old list size is the index the refill page had, so the first new moment
                // takes that page. For example, with 4 moments the refill page is 4; two new
                // moments fill pages 4 and 5, and the pager scrolls to 4.
                val firstNewPage = detailMoments.value.size
                detailMoments.value = detailMoments.value + added
                onMomentsAppended(added)
                refillState.value = MomentRefillUiState.Idle
                scrollToPage(pagerState, firstNewPage)
            }
        }.onFailure { error ->
            if (error is MomentRefillQuotaExceededException) {
                // A quota error does not fail the page: the refill page returns to Idle and the
                // sheet opens with the quota carried by the exception.
                quotaDialogState.value = MomentRefillQuotaDialogState(error.quota)
                refillState.value = MomentRefillUiState.Idle
            } else {
                refillState.value = MomentRefillUiState.Failed(error.message ?: "续杯失败，请稍后重试")
            }
        }
        // Runs after both outcomes, pairing the true reported above.
        onRefillActiveChanged(false)
    }
}

/** The author's avatar in the reply panel, with their frame. */
@Composable
internal fun MomentReplyAvatar(
    avatarUrl: String,
    avatarFrameId: String,
    initial: String,
) {
    // Blank strings become null, so AvatarWithFrame gets no path or frame instead of an empty one.
    AvatarWithFrame(
        avatarPath = avatarUrl.ifBlank { null },
        displayName = initial,
        frameId = avatarFrameId.ifBlank { null },
        size = 44.dp,
    )
}

/** Pro mark beside the author's name. */
@Composable
internal fun MomentInlineProBadge() {
    ProBadge()
}

/** One row of quick-sticker pills; every pill is disabled while a sticker is being sent. */
@Composable
internal fun MomentReplyStickerPillRow(
    stickers: List<MomentQuickSticker>,
    sendingStickerOid: String,
    selectedStickerOid: String,
    stickerBg: Color,
    stickerText: Color,
    bubbleColor: Color,
    onBubbleColor: Color,
    panelBg: Color,
    onStickerClick: (MomentStickerItem) -> Unit,
) {
    // Blank oids mean none. Any non-blank sending oid disables every pill.
    val item = MomentReplyStickerPillRowItem(
        items = stickers,
        sendingStickerOid = sendingStickerOid.ifBlank { null },
        selectedStickerOid = selectedStickerOid.ifBlank { null },
        disableAll = sendingStickerOid.isNotBlank(),
        selectedColor = bubbleColor,
        chipColor = stickerBg,
        onStickerClick = { onStickerClick(it.sticker) },
        selectedTextColor = onBubbleColor,
        textColor = stickerText,
    )
    LazyRow(
        modifier = Modifier
            .fillMaxWidth()
            .background(panelBg),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Keys come from each sticker's oid, and the list's size gives the item count.
        items(
            count = stickers.size,
            key = MomentReplyStickerPillRowKey({ it.sticker.oid }, stickers),
            contentType = MomentReplyStickerPillRowContentType(MomentReplyStickerPillRowNoKey, stickers),
        ) { index ->
            item.invoke(this, index)
        }
    }
}

/** Dims every pill but the one being sent while a send runs. */
internal fun stickerPillGraphicsBlock(disableAll: Boolean, sending: Boolean): GraphicsLayerScope.() -> Unit = {
    alpha = if (disableAll && !sending) 0.45f else 1f
}

/** Full URL of a sticker or diary image path; null for a blank path. */
internal fun momentDetailImageUrl(path: String?): String? {
    // Blank or null paths give null, so callers can skip loading.
    if (path.isNullOrBlank()) return null
    // Only the http prefix passes unchanged. MessageImage also passes content: and file: paths
    // unchanged, but here those would go through resolveMediaUrl.
    return if (path.startsWith("http")) path else NetworkModule.resolveMediaUrl(path)
}

/** The reply field and its send button. */
@Composable
internal fun MomentReplyInputBar(
    value: String,
    isSending: Boolean,
    sendLabel: String,
    titleName: String,
    visualTheme: MomentDetailVisualTheme,
    panelInk: Color,
    panelMuted: Color,
    inputColor: Color,
    onValueChange: (String) -> Unit,
    onSend: () -> Unit,
    onFocusChanged: (Boolean) -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(inputColor, RoundedCornerShape(22.dp))
            .padding(start = 16.dp, end = 6.dp, top = 6.dp, bottom = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(modifier = Modifier.weight(1f)) {
            // The hint shows only while the field is empty. A single space hides it, yet send
            // stays disabled because the text is blank.
            if (value.isEmpty()) {
                Text("回复 $titleName…", color = panelMuted, fontSize = 15.sp, fontFamily = wqyMicrohei)
            }
            // Input is locked while a send runs, and the field shows at most four lines.
            BasicTextField(
                value = value,
                onValueChange = onValueChange,
                enabled = !isSending,
                textStyle = TextStyle(color = panelInk, fontSize = 15.sp, fontFamily = wqyMicrohei),
                cursorBrush = SolidColor(visualTheme.accent),
                maxLines = 4,
                modifier = Modifier
                    .fillMaxWidth()
                    .onFocusChanged { onFocusChanged(it.isFocused) },
            )
        }
        // Send needs non-blank text and no send in progress; the button dims to 40% while the text
        // is blank.
        Surface(
            onClick = onSend,
            enabled = !isSending && value.isNotBlank(),
            shape = RoundedCornerShape(18.dp),
            color = visualTheme.accent.copy(alpha = if (value.isNotBlank()) 1f else 0.4f),
        ) {
            MomentReplySendLabel(isSending, sendLabel, visualTheme)
        }
    }
}
