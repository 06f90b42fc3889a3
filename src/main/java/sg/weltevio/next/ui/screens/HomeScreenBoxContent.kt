/*
 * Builds the home screen's root layer inside a BoxWithConstraints. It sizes the express composer
 * from the available height, draws a tab-dependent background, and lays out the Scaffold with top
 * bar, bottom bar, centred write FAB and body. Onboarding overlays, first-run hints and sheets are
 * then stacked above it, all driven by state holders passed in through the constructor. The pull
 * gesture and the unlock sheet share one flow: performPull consumes quota on success and reopens
 * the unlock sheet when the repository reports the quota exceeded, and a rewarded ad grants an
 * unlock and runs the pull again. The companion also holds the diary composer launchers, which
 * start CreateDiaryActivity from measured or computed source bounds, and the optimistic home mode
 * switch.
 */
package sg.weltevio.next.ui.screens

import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FabPosition
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Scaffold
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.key
import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.times
import androidx.compose.ui.unit.sp
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import sg.weltevio.next.ads.InterstitialAdGate
import sg.weltevio.next.ads.PullQuotaGate
import sg.weltevio.next.ads.ResourceUnlockAdDispatcher
import sg.weltevio.next.data.local.DiaryDraftStore
import sg.weltevio.next.data.local.FirstRunProgress
import sg.weltevio.next.data.local.HomeMode
import sg.weltevio.next.data.local.HomeModeStore
import sg.weltevio.next.data.local.OnboardingStore
import sg.weltevio.next.data.local.ThemeStore
import sg.weltevio.next.data.model.CheckUpdateResponse
import sg.weltevio.next.data.model.MembershipEntrySource
import sg.weltevio.next.data.repository.AuthRepository
import sg.weltevio.next.data.repository.ChatRepository
import sg.weltevio.next.data.repository.DiaryRepository
import sg.weltevio.next.data.repository.PullQuotaExceededException
import sg.weltevio.next.data.repository.StickerRepository
import sg.weltevio.next.domain.model.Diary
import sg.weltevio.next.domain.model.Moment
import sg.weltevio.next.domain.model.MomentStatusItem
import sg.weltevio.next.domain.model.User
import sg.weltevio.next.ui.components.AnchoredFirstRunHint
import sg.weltevio.next.ui.components.ResourceUnlockSheet
import sg.weltevio.next.ui.components.findComponentActivity
import sg.weltevio.next.ui.screens.onboarding.OnboardingPageTips
import sg.weltevio.next.ui.screens.onboarding.OnboardingPageTipsOverlay
import sg.weltevio.next.ui.screens.onboarding.OnboardingTour
import sg.weltevio.next.ui.screens.onboarding.OnboardingTourOverlay

/**
 * Root box content of the home screen: background, scaffold, onboarding overlays and sheets.
 */
internal class HomeScreenBoxContent(
    private val isPro: Boolean,
    private val context: Context,
    private val scope: CoroutineScope,
    private val haptic: HapticFeedback,
    private val diaryRepository: DiaryRepository,
    private val onboardingTour: OnboardingTour,
    private val pullDistance: Animatable<Float, AnimationVector1D>,
    private val isPullToRefreshEnabled: Boolean,
    private val pullGestureActive: AtomicBoolean,
    private val dragPullDistance: FloatArray,
    private val pullThreshold: Float,
    private val pullUpdates: Channel<Float>,
    private val showUnlockAdDialog: MutableState<Boolean>,
    private val isRefreshing: MutableState<Boolean>,
    private val homeBackgroundUrl: String?,
    private val pageTips: OnboardingPageTips,
    private val hasAcceptedPrivacy: Boolean,
    private val hasShownUsageHelp: Boolean,
    private val canShowAppPopup: Boolean,
    private val firstRun: FirstRunProgress?,
    private val isExpressMode: Boolean,
    private val homeMode: HomeMode,
    private val user: State<User?>,
    private val hasFirstMatch: Boolean,
    private val selectedItem: MutableIntState,
    private val isAppDark: Boolean,
    private val currentPrimaryColor: Long,
    private val socialEnabled: State<Boolean>,
    private val showChatListLoadingIndicator: MutableState<Boolean>,
    private val onNavigateToFriends: () -> Unit,
    private val onNavigateToChatSearch: () -> Unit,
    private val showChatOverflowMenu: MutableState<Boolean>,
    private val chatUnreadOnly: MutableState<Boolean>,
    private val isClearingLikes: MutableState<Boolean>,
    private val showClearLikesDialog: MutableState<Boolean>,
    private val barContainerColor: Long,
    private val selectedNavIconColor: Long,
    private val totalUnreadCount: Int,
    private val homeSharpBorderWidth: Dp,
    private val homeSharpBorderColor: Long,
    private val draftPreview: MutableState<String>,
    private val createDiaryLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    private val writeFabContainerColor: Long,
    private val writeFabContentColor: Long,
    private val classicComposerBounds: MutableState<ComposerSourceBounds?>,
    private val expressComposerBounds: MutableState<ComposerSourceBounds?>,
    private val firstDiaryStatus: MomentStatusItem?,
    private val uiContentColor: Long,
    private val repository: AuthRepository,
    private val chatRepository: ChatRepository,
    private val onNavigateToUserProfile: (String) -> Unit,
    private val onNavigateToSettings: () -> Unit,
    private val onNavigateToPrivacySettings: () -> Unit,
    private val chatListSaveableStateHolder: SaveableStateHolder,
    private val expressInputScale: Animatable<Float, AnimationVector1D>,
    private val isPullEnabled: Boolean,
    private val expressMomentStatusItems: List<MomentStatusItem>,
    private val stickerRepository: StickerRepository,
    private val draftStore: DiaryDraftStore,
    private val draftOwnerId: String,
    private val pendingRejectedReEditClientId: MutableState<String?>,
    private val pendingRejectedReEditDiaryOid: MutableState<String?>,
    private val firstMatchBounds: MutableState<Rect?>,
    private val userDiariesCount: Int,
    private val moments: State<List<Moment>>,
    private val hasWrittenDiaryWithinDay: Boolean,
    private val onNavigateToDiaryDetail: (String) -> Unit,
    private val showHomeSettingsEntrySheet: MutableState<Boolean>,
    private val profileSettingsRequested: MutableState<Boolean>,
    private val onNavigateToChat: (String) -> Unit,
    private val onNavigateToLitOnlyChats: () -> Unit,
    private val showUsageHelpSheet: MutableState<Boolean>,
    private val showUnlockCelebration: MutableState<Boolean>,
    private val updateDialogData: MutableState<CheckUpdateResponse?>,
    private val diaries: State<List<Diary>>,
    private val homeBackgroundPickerLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    private val isReadingAllMoments: MutableState<Boolean>,
    private val showReadAllMoments: MutableState<Boolean>,
    private val isUpdatingHomeMode: MutableState<Boolean>,
    private val isUploadingHomeBackground: MutableState<Boolean>,
    private val pendingHomeBackgroundPicker: MutableState<Boolean>,
    private val showHomeBackgroundPermissionPurposeDialog: MutableState<Boolean>,
    private val profileOpenedForSettings: MutableState<Boolean>,
) {

    // Declared as an extension on BoxWithConstraintsScope so it can read maxHeight and
    // constraints. Everything it composes depends on the current tab index and on the
    // constructor's state holders, so a change to any of them recomposes the matching layer.
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    fun BoxWithConstraintsScope.Content() {
        // Use selectedItem.intValue for the effective current tab
        val effectiveSelectedItem = selectedItem.intValue 

        // The density is used here for Dp-to-pixel conversion and is also handed to the FAB and
        // the body, which need the same scale for their own bounds.
        val density = LocalDensity.current

        // Calculate size based on available screen space
        val screenWidthPx = with(density) { constraints.maxWidth.toFloat() }
        // Constraints are already measured in pixels, so the density scope does no conversion
        // here. Both values are passed on as the screen size that fallback composer bounds are
        // computed from.
        val screenHeightPx = with(density) { constraints.maxHeight.toFloat() }

        // Express composer height: 90% of 30% of the available height
        val floatingHeight = maxHeight * 0.3f * 0.9f
        // The overlap is 12.5% of the composer height, and the body height is the remainder. For
        // example, with maxHeight 800dp: floatingHeight = 800 × 0.3 × 0.9 = 216dp, overlap = 27dp
        // and body = 189dp.
        val expressInputOverlap = 0.125f * floatingHeight
        // Only the body part is passed to HomeScaffoldBody; the overlap is passed separately, so
        // the two always add up to floatingHeight.
        val expressInputBodyHeight = floatingHeight - expressInputOverlap

        // The unlock sheet is shown whenever this flag is set. performPull sets it when the
        // repository reports the pull quota exceeded, and the ad callbacks below set it again when
        // an unlock attempt fails.
        if (showUnlockAdDialog.value) {
            // Members and non-members get different wording, because only non-members are offered
            // the PRO option as a way to get more pulls.
            val unlockMessage =
                if (isPro) {
                    "本日会员额度已用完，可通过看视频或商店购买继续补给拉一拉次数。"
                } else {
                    "可通过看视频、商店购买或开通 PRO 继续补给拉一拉次数。"
                }
            // dailyLimit receives PullQuotaGate's remaining count for this membership tier, not a
            // fixed constant. Each action clears the flag first, so the sheet closes before the
            // ad, the store or the PRO screen takes over.
            ResourceUnlockSheet(
                resourceType = "PULL",
                title = "今日拉一拉已用完",
                message = unlockMessage,
                dailyLimit = PullQuotaGate.remaining(isPro),
                isPro = isPro,
                onDismiss = { showUnlockAdDialog.value = false },
                onWatchAd = {
                    showUnlockAdDialog.value = false
                    val activity = context.findComponentActivity()
                    if (activity != null) {
                        // On a full reward, the gate grants the unlock and reports the new total
                        // in a toast, and then a pull runs at once with the same arguments as a
                        // gesture pull. An ad closed early reopens this sheet, so the user can
                        // pick another option.
                        ResourceUnlockAdDispatcher.tryShow(
                            activity = activity,
                            resourceType = "PULL",
                            onRewarded = {
                                val newTotal = PullQuotaGate.grantUnlock()
                                Toast.makeText(context, "已解锁 $newTotal 次拉一拉", Toast.LENGTH_SHORT).show()
                                performPull(
                                    scope, 
                                    isRefreshing,
                                    haptic,
                                    diaryRepository,
                                    onboardingTour,
                                    isPro,
                                    context,
                                    pullDistance,
                                    showUnlockAdDialog,
                                )
                            },
                            onClosedWithoutReward = {
                                Toast.makeText(context, "视频未看完，未能解锁", Toast.LENGTH_SHORT).show()
                                showUnlockAdDialog.value = true
                            },
                        )
                    } else {
                        // Without a ComponentActivity no ad can be shown, so the sheet is put back
                        // instead of silently disappearing.
                        showUnlockAdDialog.value = true
                    }
                },
                onOpenStore = {
                    showUnlockAdDialog.value = false
                    StoreActivity.open(context, resourceType = "PULL")
                },
                onOpenPro = {
                    showUnlockAdDialog.value = false
                    ProActivity.open(context, source = MembershipEntrySource.PULL_QUOTA)
                },
            )
        }

        // pointerInput is keyed on isPullToRefreshEnabled, so the gesture handler restarts when
        // pull-to-refresh is switched on or off. The handler shares pullGestureActive,
        // dragPullDistance and pullUpdates with the rest of the pull machinery.
        val pullRefreshModifier = Modifier
            .fillMaxSize()
            .pointerInput(isPullToRefreshEnabled) { pullToRefreshGesture(isPullToRefreshEnabled, pullGestureActive, dragPullDistance, pullDistance, pullThreshold, isPro, scope, isRefreshing, haptic, diaryRepository, onboardingTour, context, showUnlockAdDialog, pullUpdates) }

        // The children are stacked in order: background, Scaffold, onboarding overlays, first-run
        // hints, and then the sheets, so each later layer draws above the earlier ones.
        Box(
            modifier = pullRefreshModifier
        ) {
            // 1. Background Layer
            val ch = homeBackgroundUrl
            // Background choice by tab: tab 0 with a custom URL shows the image, tab 0 without one
            // shows the gradient, and any tab other than 0 and 2 gets the theme background colour.
            // Tab 2 gets no layer at all.
            if (effectiveSelectedItem == 0 && ch != null) {
                // The custom image only appears on the home tab; other tabs never see it even when
                // a URL is set.
                HomeFullBleedBackground {
                    HomeBackgroundImage(customUrl = ch, isDark = isAppDark)
                }
            } else if (effectiveSelectedItem == 0) {
                // The gradient is built from the current primary colour and the dark flag, so it
                // follows theme changes on the next recomposition.
                HomeFullBleedBackground {
                    HomeGradientBackground(currentPrimaryColor, isAppDark)
                }
            } else if (effectiveSelectedItem != 2) {
                // Tab 2 draws no background layer here
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(MaterialTheme.colorScheme.background)
                )
            }

            // 2. Main Scaffold Layer
            Scaffold(
                topBar = {
                    HomeTopBar(
                        selectedItem,
                        socialEnabled,
                        showChatListLoadingIndicator,
                        onNavigateToFriends,
                        user,
                        onNavigateToChatSearch,
                        showChatOverflowMenu,
                        chatUnreadOnly,
                        isClearingLikes,
                        showClearLikesDialog,
                    )
                },
                bottomBar = {
                    HomeBottomBar(
                        barContainerColor,
                        selectedItem,
                        haptic,
                        selectedNavIconColor,
                        socialEnabled,
                        totalUnreadCount,
                    )
                },
                floatingActionButton = {
                    HomeWriteFab(
                        isExpressMode,
                        homeSharpBorderWidth,
                        homeSharpBorderColor,
                        haptic,
                        density,
                        floatingHeight,
                        screenHeightPx,
                        screenWidthPx,
                        context,
                        draftPreview,
                        createDiaryLauncher,
                        writeFabContainerColor,
                        writeFabContentColor,
                        selectedItem,
                        classicComposerBounds,
                        expressComposerBounds,
                    )
                },
                floatingActionButtonPosition = FabPosition.Center,
                containerColor = Color.Transparent,
            ) { innerPadding ->
                HomeScaffoldBody(
                    innerPadding,
                    selectedItem,
                    isExpressMode,
                    firstRun,
                    firstDiaryStatus,
                    uiContentColor,
                    repository,
                    diaryRepository,
                    chatRepository,
                    onNavigateToUserProfile,
                    context,
                    onNavigateToSettings,
                    onNavigateToPrivacySettings,
                    chatListSaveableStateHolder,
                    floatingHeight,
                    expressInputScale,
                    expressInputOverlap,
                    homeBackgroundUrl,
                    currentPrimaryColor,
                    isAppDark,
                    haptic,
                    density,
                    screenHeightPx,
                    screenWidthPx,
                    draftPreview,
                    createDiaryLauncher,
                    socialEnabled,
                    isPullEnabled,
                    pullDistance,
                    pullThreshold,
                    expressInputBodyHeight,
                    expressMomentStatusItems,
                    stickerRepository,
                    scope,
                    draftStore,
                    draftOwnerId,
                    pendingRejectedReEditClientId,
                    pendingRejectedReEditDiaryOid,
                    firstMatchBounds,
                    userDiariesCount,
                    moments,
                    expressComposerBounds,
                    classicComposerBounds,
                    hasWrittenDiaryWithinDay,
                    onNavigateToDiaryDetail,
                    showHomeSettingsEntrySheet,
                    profileSettingsRequested,
                    onNavigateToChat,
                    onNavigateToLitOnlyChats,
                    showChatListLoadingIndicator,
                    chatUnreadOnly,
                )
            }

            // Onboarding Tour Overlays (Home only).
            val showOnboardingOnHome = effectiveSelectedItem == 0

            // The tour overlay is only composed on the home tab, so switching tabs removes it from
            // composition.
            if (showOnboardingOnHome) {
                OnboardingTourOverlay(false)
            }
            
            // Page onboarding tips (Chat / 个人中心)
            // Priority: a visible page tip first, otherwise a host for the pending page.
            val visiblePage = pageTips.page
            // A pending page is one whose tip is not visible yet. It only gets an input host here
            // and is never drawn as an overlay.
            val pendingHostPage = pageTips.pendingPage
            // This reads the same intValue as effectiveSelectedItem, so both checks see the same
            // tab in one composition.
            val currentTabForOnboarding = selectedItem.intValue
            
            // && binds tighter than ||, so each page is paired with its own tab: CHAT with tab 1
            // and PROFILE with tab 2. A tip whose page does not match the open tab is not shown.
            if (visiblePage == OnboardingPageTips.Page.CHAT && currentTabForOnboarding == 1 ||
                visiblePage == OnboardingPageTips.Page.PROFILE && currentTabForOnboarding == 2
            ) {
                // The visible tip wins; the pending host below is only composed when no tip is
                // visible for the current tab.
                OnboardingPageTipsOverlay()
            } else if (pendingHostPage == OnboardingPageTips.Page.CHAT && currentTabForOnboarding == 1 ||
                pendingHostPage == OnboardingPageTips.Page.PROFILE && currentTabForOnboarding == 2
            ) {
                // Full-screen input host for a pending page tip.
                Box(
                    modifier = Modifier.fillMaxSize().pointerInput(Unit) { consumePendingPageTap() }
                )
            }

            // First-run hints are allowed only on the home tab, after privacy is accepted and
            // usage help has been shown, and while no sheet, unlock dialog, update dialog or app
            // popup can cover them. One open flag is enough to hide every hint.
            val entryHintsClear =
                effectiveSelectedItem == 0 &&
                    hasAcceptedPrivacy &&
                    hasShownUsageHelp &&
                    showUsageHelpSheet.value.not() &&
                    showHomeSettingsEntrySheet.value.not() &&
                    showUnlockCelebration.value.not() &&
                    showUnlockAdDialog.value.not() &&
                    updateDialogData.value == null &&
                    canShowAppPopup.not()

            // The `== true` check also covers a null firstRun. It lets the branches below use
            // firstRun without a null check, because firstRun is a stable val.
            if (entryHintsClear && firstRun?.enrolled == true) {
                // The anchor follows the current mode. It stays null until that composer has
                // reported its bounds, which hides the write hint and leaves the match hint
                // without a bottom limit.
                val writeAnchor =
                    if (isExpressMode) {
                        expressComposerBounds.value
                    } else {
                        classicComposerBounds.value
                    }
                when {
                    // The when picks at most one hint, and the write hint takes priority. The
                    // write hint needs no saved diary, an undismissed hint, an empty diary list
                    // and a measured anchor. If only the anchor is missing, evaluation falls
                    // through to the match hint.
                    firstRun.savedDiaryOid == null &&
                        firstRun.writeHintDismissed == false &&
                        diaries.value.isEmpty() &&
                        writeAnchor != null -> {
                        // Read once for the key; the dismiss callback reads user.value again when
                        // it runs, so it uses the user at tap time.
                        val u = user.value
                        // Keying on user id, hint kind and home mode makes the hint drop its
                        // remembered state and start fresh when any of them changes.
                        key(u?.oid, "write", homeMode) {
                            // The anchor's left/top/width/height is turned into a Rect with right
                            // = left + width and bottom = top + height. Dismissing is stored per
                            // user id and does nothing when no user is loaded.
                            AnchoredFirstRunHint(
                                targetBounds = Rect(
                                    writeAnchor.left,
                                    writeAnchor.top,
                                    writeAnchor.left + writeAnchor.width,
                                    writeAnchor.top + writeAnchor.height,
                                ),
                                text = "点这里，写写今天的事",
                                onDismiss = {
                                    user.value?.oid?.let { OnboardingStore.dismissWriteHint(it) }
                                },
                            )
                        }
                    }

                    // The match hint requires social features on, a diary saved for echo, a first
                    // match present, the match not opened yet, and the hint not dismissed. It also
                    // waits until the match item has reported its bounds.
                    socialEnabled.value &&
                        firstRun.savedForEcho &&
                        hasFirstMatch &&
                        firstRun.hasOpenedMatch == false &&
                        firstRun.matchHintDismissed == false -> {
                        // A null value means the match item has not been laid out yet, so nothing
                        // is composed until it reports its position.
                        val bounds = firstMatchBounds.value
                        if (bounds != null) {
                            val u = user.value
                            key(u?.oid, "match", homeMode) {
                                // The density is read again inside the key block to turn the gap
                                // below into pixels.
                                val density = LocalDensity.current
                                AnchoredFirstRunHint(
                                    targetBounds = bounds,
                                    text = "同频来了，点开看看",
                                    onDismiss = {
                                        user.value?.oid?.let { OnboardingStore.dismissMatchHint(it) }
                                    },
                                    preferBelow = false,
                                    bottomBoundary = writeAnchor?.let { anchor ->
                                        val gapPx = with(density) {
                                            // The gap keeps the hint clear of the composer. With
                                            // density 2 and font scale 1, express mode gives 24dp
                                            // + 20sp = 48 + 40 = 88px, and classic mode gives 16dp
                                            // = 32px.
                                            if (isExpressMode) 24.dp.toPx() + 20.sp.toPx() else 16.dp.toPx()
                                        }
                                        // The hint must stay above this line. Example: with the
                                        // anchor top at 1968px in express mode, the boundary is
                                        // 1968 − 88 = 1880px.
                                        anchor.top - gapPx
                                    },
                                )
                            }
                        }
                    }
                }
            }

            // Settings Entry Bottom Sheet
            if (showHomeSettingsEntrySheet.value) {
                // Skipping the partially expanded state makes the sheet open fully.
                val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
                // The sheet always offers the mode the user is not in: from EXPRESSER it targets
                // LISTENER, and from any other mode it targets EXPRESSER.
                val isSwitchingToClassic = homeMode == HomeMode.EXPRESSER
                val targetMode = if (isSwitchingToClassic) HomeMode.LISTENER else HomeMode.EXPRESSER
                val switchModeTitle = if (isSwitchingToClassic) "切换到经典模式" else "切换到表达者模式"
                // Dismissing only clears the flag; leaving composition removes the sheet and the
                // sheet state remembered for it.
                ModalBottomSheet(
                    onDismissRequest = { showHomeSettingsEntrySheet.value = false },
                    sheetState = sheetState,
                    containerColor = MaterialTheme.colorScheme.surface,
                ) {
                    // The content gets the computed target mode and title along with the shared
                    // flags. It can close this sheet, open usage help, or request profile settings
                    // through the same state holders that the rest of this layout reads.
                    HomeSettingsSheetContent(
                        haptic = haptic, homeMode = homeMode, scope = scope,
                        repository = repository, context = context, targetMode = targetMode,
                        homeBackgroundPickerLauncher = homeBackgroundPickerLauncher,
                        selectedItem = selectedItem, moments = moments,
                        isReadingAllMoments = isReadingAllMoments,
                        showHomeSettingsEntrySheet = showHomeSettingsEntrySheet,
                        showReadAllMoments = showReadAllMoments,
                        isUpdatingHomeMode = isUpdatingHomeMode, switchModeTitle = switchModeTitle,
                        isUploadingHomeBackground = isUploadingHomeBackground,
                        pendingHomeBackgroundPicker = pendingHomeBackgroundPicker,
                        showHomeBackgroundPermissionPurposeDialog = showHomeBackgroundPermissionPurposeDialog,
                        showUsageHelpSheet = showUsageHelpSheet,
                        profileOpenedForSettings = profileOpenedForSettings,
                        profileSettingsRequested = profileSettingsRequested,
                    )
                }
            }

            // Usage Help Bottom Sheet
            if (showUsageHelpSheet.value) {
                // This sheet's flag is one of the conditions in entryHintsClear, so first-run
                // hints stay hidden while it is open.
                UsageHelpBottomSheet(onDismiss = { dismissUsageHelp(showUsageHelpSheet) })
            }

            // Unlock Celebration Overlay
            if (showUnlockCelebration.value) {
                // The celebration overlay is drawn last, above every other layer in this box, and
                // is cleared only through its own dismiss.
                UnlockCelebrationOverlay(
                    onDismiss = { showUnlockCelebration.value = false },
                )
            }
        }
    }

    // These stateless helpers take every dependency as an argument, so they can be called from the
    // FAB, the sheets and the ad callbacks without holding this instance.
    companion object {
        /**
         * The composer opens from a measured rectangle when one is known and otherwise from a
         * computed one; the chosen rectangle and the current draft text go into the intent.
         */
        private fun openCreateDiary(
            haptic: HapticFeedback,
            density: Density,
            screenHeightPx: Float,
            screenWidthPx: Float,
            context: Context,
            createDiaryLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
            floatingHeight: Dp,
            expressComposerBounds: MutableState<ComposerSourceBounds?>,
            classicComposerBounds: MutableState<ComposerSourceBounds?>,
            draftPreview: MutableState<String>,
            launchStyle: ComposerLaunchStyle,
        ) {
            // Haptics follow the global setting in ThemeStore, which every helper here checks
            // before vibrating.
            if (ThemeStore.hapticEnabled.value) {
                haptic.performHapticFeedback(HapticFeedbackType.LongPress)
            }
            // The fallback stands in for a composer that has not reported bounds yet.
            val fallbackSourceBounds = when (launchStyle) {
                ComposerLaunchStyle.EXPRESS -> {
                    // Express fallback: a strip at the bottom of the screen, inset 16dp on each
                    // side and floatingHeight tall. With density 2 on a 1080×2400 screen and a
                    // 216dp height: margin 32, height 432, top 1968, width 1016.
                    val margin = with(density) { 16.dp.toPx() }
                    val height = with(density) { floatingHeight.toPx() }
                    ComposerSourceBounds(
                        left = margin,
                        top = screenHeightPx - height,
                        width = screenWidthPx - margin * 2f,
                        height = height,
                    )
                }
                // Classic fallback: a 1×1 point at the bottom centre of the screen, for example
                // (540, 2400) on a 1080×2400 screen.
                ComposerLaunchStyle.CLASSIC -> ComposerSourceBounds(
                    left = screenWidthPx / 2f,
                    top = screenHeightPx,
                    width = 1f,
                    height = 1f,
                )
            }
            // The measured bounds come from the state holder for the same style, so an express
            // launch never uses the classic rectangle.
            val measuredSourceBounds = when (launchStyle) {
                ComposerLaunchStyle.EXPRESS -> expressComposerBounds.value
                ComposerLaunchStyle.CLASSIC -> classicComposerBounds.value
            }
            // Measured bounds always win; the fallback is used only while the matching state is
            // still null.
            val sourceBounds = measuredSourceBounds ?: fallbackSourceBounds
            createDiaryLauncher.launch(
                CreateDiaryActivity.createIntent(
                    context = context,
                    launchStyle = launchStyle,
                    sourceBounds = sourceBounds,
                    draftPreview = draftPreview.value,
                ),
            )
            // Passing 0, 0 turns off the system window animation for this launch. The composer
            // receives the source bounds through the intent instead.
            context.findComponentActivity()?.overridePendingTransition(0, 0)
        }

        /**
         * Express entry point: the same launch with the strip-shaped fallback.
         */
        fun openExpressCreate(
            haptic: HapticFeedback,
            density: Density,
            screenHeightPx: Float,
            screenWidthPx: Float,
            context: Context,
            createDiaryLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
            floatingHeight: Dp,
            expressComposerBounds: MutableState<ComposerSourceBounds?>,
            classicComposerBounds: MutableState<ComposerSourceBounds?>,
            draftPreview: MutableState<String>,
        ) {
            openCreateDiary(
                haptic = haptic,
                density = density,
                screenHeightPx = screenHeightPx,
                screenWidthPx = screenWidthPx,
                context = context,
                createDiaryLauncher = createDiaryLauncher,
                floatingHeight = floatingHeight,
                expressComposerBounds = expressComposerBounds,
                classicComposerBounds = classicComposerBounds,
                draftPreview = draftPreview,
                launchStyle = ComposerLaunchStyle.EXPRESS,
            )
        }

        /**
         * Classic entry point: the same launch with the bottom-centre point fallback.
         */
        fun openClassicCreate(
            haptic: HapticFeedback,
            density: Density,
            screenHeightPx: Float,
            screenWidthPx: Float,
            context: Context,
            createDiaryLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
            floatingHeight: Dp,
            expressComposerBounds: MutableState<ComposerSourceBounds?>,
            classicComposerBounds: MutableState<ComposerSourceBounds?>,
            draftPreview: MutableState<String>,
        ) {
            openCreateDiary(
                haptic = haptic,
                density = density,
                screenHeightPx = screenHeightPx,
                screenWidthPx = screenWidthPx,
                context = context,
                createDiaryLauncher = createDiaryLauncher,
                floatingHeight = floatingHeight,
                expressComposerBounds = expressComposerBounds,
                classicComposerBounds = classicComposerBounds,
                draftPreview = draftPreview,
                launchStyle = ComposerLaunchStyle.CLASSIC,
            )
        }

        /**
         * Switches between home modes optimistically: the local store changes first and the server
         * is told afterwards.
         */
        fun switchHomeMode(
            currentMode: HomeMode,
            haptic: HapticFeedback,
            scope: CoroutineScope,
            isUpdatingHomeMode: MutableState<Boolean>,
            repository: AuthRepository,
            context: Context,
            targetMode: HomeMode,
        ) {
            // Returns without effect when the target is already the current mode or an earlier
            // switch is still in flight.
            if (targetMode == currentMode || isUpdatingHomeMode.value) return
            if (ThemeStore.hapticEnabled.value) {
                haptic.performHapticFeedback(HapticFeedbackType.LongPress)
            }
            // 乐观切换：立刻写本地 HomeModeStore，后端异步持久化。
            HomeModeStore.updateHomeMode(targetMode)
            // The server call runs in the caller's scope. If it fails, only a toast is shown; the
            // local mode set just above stays as it is.
            scope.launch {
                // While this flag is true, the guard above rejects further switches.
                isUpdatingHomeMode.value = true
                val result = repository.updateHomeMode(targetMode)
                if (result.isFailure) {
                    Toast.makeText(context, "切换失败，请稍后重试", Toast.LENGTH_SHORT).show()
                }
                // The flag is cleared on both success and failure, so a failed switch does not
                // block later attempts.
                isUpdatingHomeMode.value = false
            }
        }

        // Runs one pull request and reports the outcome
        fun performPull(
            scope: CoroutineScope,
            isRefreshing: MutableState<Boolean>,
            haptic: HapticFeedback,
            repository: DiaryRepository,
            onboardingTour: OnboardingTour,
            isPro: Boolean,
            context: Context,
            pullDistance: Animatable<Float, AnimationVector1D>,
            showUnlockAdDialog: MutableState<Boolean>,
        ) {
            // A pull that arrives while one is already marked as running is ignored.
            if (isRefreshing.value) return
            // The pull runs in the caller's scope. isRefreshing is set for the whole request and
            // cleared before the pull indicator is animated back.
            scope.launch {
                isRefreshing.value = true
                if (ThemeStore.hapticEnabled.value) {
                    haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                }
                // The result is a Result: success holds the pulled list, and failure holds the
                // error checked below.
                val it = repository.pull()
                val pulledList = it.getOrNull()
                // The tour is told on success and on failure. A failure gives a null list, which
                // counts the same as an empty pull.
                onboardingTour.pulled(pulledList.isNullOrEmpty().not())

                // Quota is consumed and the interstitial counter advanced only when the pull
                // succeeds, including a successful pull that finds nothing.
                if (it.isSuccess) {
                    // On success the toast differs for a non-empty list and for an empty or null
                    // one.
                    PullQuotaGate.consume(isPro)
                    InterstitialAdGate.recordPullGesture()
                    if (pulledList.isNullOrEmpty().not()) {
                        Toast.makeText(context, "为你发现了新内容", Toast.LENGTH_SHORT).show()
                    } else {
                        Toast.makeText(context, "暂无更多内容", Toast.LENGTH_SHORT).show()
                    }
                } else {
                    // A quota error reopens the unlock sheet instead of showing a toast; that
                    // sheet's reward callback calls this method again.
                    val err = it.exceptionOrNull()
                    if (err is PullQuotaExceededException) {
                        showUnlockAdDialog.value = true
                    } else {
                        // A null or blank error message is replaced by the generic retry text, so
                        // the toast is never empty.
                        val errMsg = err?.message.orEmpty().ifBlank { "加载失败，请稍后重试" }
                        Toast.makeText(context, errMsg, Toast.LENGTH_SHORT).show()
                    }
                }
                
                // Cleared before the spring animation, so a new pull is accepted while the
                // indicator is still settling.
                isRefreshing.value = false
                // The pull distance springs back to 0, which returns the indicator shared with the
                // gesture handler to rest.
                pullDistance.animateTo(0f, spring())
            }
        }
    }
}
