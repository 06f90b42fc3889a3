/*
 * Renders the home screen's envelope zone and a separate envelope stack icon. Diaries with matched
 * moments or a review status are grouped, filtered and sorted into slots. The slots are laid out
 * as rows of envelope cards in a faded LazyColumn that starts at its bottom edge.
 * openEnvelopeDetail records the tapped envelope as a pending open request, preloads data and ads,
 * and launches EnvelopeDetailActivity. onDetailResult matches the result back to that request to
 * delete read moments, choose an ad and start the clear animation. The clear state holder is
 * shared by the outer stack, the content and the result handler, so the clearing envelope keeps
 * its slot until the overlay finishes and resets it.
 */
package sg.weltevio.next.ui.components

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionOnScreen
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import sg.weltevio.next.R
import sg.weltevio.next.data.repository.ChatRepository
import sg.weltevio.next.data.repository.DiaryRepository
import sg.weltevio.next.data.repository.StickerRepository
import sg.weltevio.next.domain.model.Moment
import sg.weltevio.next.domain.model.MomentStatusItem
import sg.weltevio.next.ui.screens.onboarding.OnboardingTour
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.View
import androidx.compose.runtime.MutableState
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.unit.Dp
import kotlinx.coroutines.CoroutineScope
import sg.weltevio.next.NextApplication
import sg.weltevio.next.ads.EchoExitInterstitialAdGate
import sg.weltevio.next.ads.InterstitialAdGate
import sg.weltevio.next.ads.PangleEchoExitInterstitialAdController
import sg.weltevio.next.ads.PangleInterstitialAdController
import sg.weltevio.next.ui.screens.EnvelopeDetailActivity
import sg.weltevio.next.ui.screens.EnvelopeDetailSession
import sg.weltevio.next.pull.PullSignals
import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.offset
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.TextButton
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.platform.LocalHapticFeedback
import kotlinx.coroutines.delay
import sg.weltevio.next.data.local.AppThemeMode
import sg.weltevio.next.data.local.ThemeStore
import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.unit.IntOffset
import kotlin.math.roundToInt
import kotlin.ranges.coerceIn
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin
import sg.weltevio.next.ui.theme.appThemeFill
import sg.weltevio.next.ui.theme.wqyMicrohei
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.PriorityHigh
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material3.Icon
import android.content.ContextWrapper
import androidx.activity.ComponentActivity
import androidx.compose.foundation.BorderStroke
import androidx.compose.material3.Surface
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Fill
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState

private const val REJECTED_DIALOG_TITLE = "这条动态暂时不能进入同频"
private const val REJECTED_EXTERNAL_NOTICE = "哎呀，好像审核没有成功\n请确认下"

// Picks the envelope colours for the current theme, tinting the fill towards the primary colour.
private fun resolveEnvelopePalette(
    isDarkTheme: Boolean,
    primary: Color
): EnvelopePalette {
    // Dark theme moves the base colour only 6% of the way toward the primary colour. Light theme
    // moves white 14% of the way toward it.
    return if (isDarkTheme) {
        EnvelopePalette(
            lerp(Color(0xFFFFF4EA), primary, 0.06f),
            Color(0xFFEAD8CA).copy(alpha = 0.82f),
            Color(0xFFC4A088).copy(alpha = 0.46f),
            Color(0xFF5E4436),
            Color(0xFFFFF8F2).copy(alpha = 0.48f)
        )
    } else {
        EnvelopePalette(
            lerp(Color.White, primary, 0.14f),
            Color.White.copy(alpha = 0.90f),
            Color(0xFFD8B9A6).copy(alpha = 0.48f),
            Color(0xFF6F5148),
            Color.White.copy(alpha = 0.20f)
        )
    }
}

/**
 * Builds per-diary envelope data from the moments and status items, then shows either the
 * empty-zone text or the envelope rows. focusedDiaryOid and onRectChanged are passed on for the
 * first-run guide. The guide rectangle is reported as null whenever the focused diary changes or
 * this leaves composition.
 */
@Composable
fun ExpressEnvelopeStack(
    moments: List<Moment>,
    statuses: List<MomentStatusItem> = emptyList(),
    diaryRepository: DiaryRepository,
    chatRepository: ChatRepository,
    stickerRepository: StickerRepository,
    onNavigateToUserProfile: (userOid: String) -> Unit,
    onReEditRejectedDiary: (diaryId: String, existingDiaryOid: String) -> Unit,
    modifier: Modifier = Modifier,
    contentPadding: PaddingValues = PaddingValues(),
    focusedDiaryOid: String? = null,
    onRectChanged: (Rect?) -> Unit = {},
) {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val view = LocalView.current
    // Read through rememberUpdatedState so the dispose block, which was captured when the effect
    // started, still calls the newest callback.
    val currentOnRectChanged by rememberUpdatedState(onRectChanged)
    // Keyed on focusedDiaryOid. Changing the focus disposes the old effect first, which clears the
    // old rectangle before the new target reports its own.
    DisposableEffect(focusedDiaryOid) {
        onDispose { currentOnRectChanged(null) }
    }
    // When several status items share a diaryOid, associateBy keeps the last one.
    val statusByOid = remember(statuses) { statuses.associateBy { it.diaryOid } }
    // Moments grouped by their diary take priority. A status item's own moments are used only for
    // a diary that has no group yet. Example: moments for A plus status items for A (2 moments)
    // and B (3 moments) give A its grouped moments and B the status's three.
    val activeByOid = remember(moments, statuses) {
        moments.groupBy { it.diary_oid }.toMutableMap().apply {
            statuses.forEach { status ->
                if (status.moments.isNotEmpty() && get(status.diaryOid) == null) {
                    put(status.diaryOid, status.moments)
                }
            }
        }
    }

    // Envelope being cleared; set by the stack content while its clear flow runs.
    val envelopeClearStateHolder = remember { mutableStateOf<EnvelopeClearState?>(null) }
    // A delegated read, so this composable recomposes when the content or the result handler sets
    // or clears the state.
    val envelopeClearState by envelopeClearStateHolder

    val clearDiaryOid = envelopeClearState?.diaryOid

    // Drawer slots: every diary with active moments or a status badge
    // (rejected/reviewing/searching, or matched with moments). The envelope being
    // cleared always keeps its slot.
    val visibleDiaryOids = remember(activeByOid, statusByOid, clearDiaryOid) {
        // Union of both key sets, each oid kept once in first-seen order before sorting.
        val allOids = (activeByOid.keys + statusByOid.keys).distinct()
        // The sort is stable and ascending by moment count (grouped moments, then the status's
        // moments, else 0). The fullest envelopes therefore end up in the last rows, which is
        // where the list starts scrolled.
        allOids.filter { oid ->
            if (oid == clearDiaryOid) return@filter true
            // A rejected, reviewing or searching status shows the slot even with no moments.
            // Matched and unknown statuses still need at least one active moment. no_match hides
            // the diary even when moments exist.
            val st = statusByOid[oid]?.status
            if (st != null) {
                when (st) {
                    "rejected", "reviewing", "searching" -> true
                    "matched" -> activeByOid[oid]?.isNotEmpty() == true
                    "no_match" -> false
                    else -> activeByOid[oid]?.isNotEmpty() == true
                }
            } else {
                activeByOid[oid]?.isNotEmpty() == true
            }
        }.sortedBy { oid -> activeByOid[oid]?.size ?: statusByOid[oid]?.moments?.size ?: 0 }
    }

    // The onboarding tour's diary is shown here only when it has moments and isn't being cleared.
    val tourDiaryOid = OnboardingTour.diaryOid
    // The tour diary must also be one of the visible slots, so a hidden tour diary never reports
    // itself present.
    val showTourEnvelope = tourDiaryOid != null && tourDiaryOid != clearDiaryOid &&
        tourDiaryOid in visibleDiaryOids && activeByOid[tourDiaryOid].orEmpty().isNotEmpty()
    // Runs again only when the flag flips, so the tour receives the moment count and status once
    // per appearance rather than on every recomposition.
    LaunchedEffect(showTourEnvelope) {
        setTourEnvelopePresent(showTourEnvelope)
        if (showTourEnvelope) {
            OnboardingTour.homeMoments(activeByOid[tourDiaryOid].orEmpty().size, statusByOid[tourDiaryOid]?.status)
        }
    }

    Box(
        modifier
            .fillMaxSize()
            .padding(contentPadding),
        contentAlignment = Alignment.Center,
    ) {
        // A clearing diary always keeps its slot, so this empty branch is never taken while a
        // clear overlay is running.
        if (visibleDiaryOids.isEmpty()) {
            Text(
                text = stringResource(R.string.home_express_zone_empty),
                style = MaterialTheme.typography.bodyMedium.copy(
                    color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.68f),
                    textAlign = TextAlign.Center,
                ),
                modifier = Modifier.padding(horizontal = 24.dp),
            )
        } else {
            // The padding is already applied by this box.
            ExpressEnvelopeStackContent(
                sourceView = view,
                orderedKeys = visibleDiaryOids,
                statusItems = statuses,
                groupedMoments = activeByOid,
                statusByDiary = statusByOid,
                contentPadding = PaddingValues(),
                context = context,
                scope = scope,
                diaryRepository = diaryRepository,
                guideDiaryOid = focusedDiaryOid,
                onGuideBoundsChanged = onRectChanged,
                onReEditRejectedDiary = onReEditRejectedDiary,
                clearingStateHolder = envelopeClearStateHolder,
            )
        }
    }
}

/**
 * Ads are suppressed by default when the application context is not a NextApplication or the
 * lookup yields null. The result is passed to the ad gates and controllers as their isPro flag.
 */
fun shouldSuppressPullAds(context: Context): Boolean {
    return (context.applicationContext as? NextApplication)?.userStore?.shouldSuppressAdsForMembership() ?: true
}

internal fun MutableState<EnvelopeClearState?>.readClearState(): EnvelopeClearState? = value

private fun MutableState<EnvelopeClearState?>.writeClearState(value: EnvelopeClearState?) {
    this.value = value
}

internal fun MutableState<Pair<String, EnvelopeOpenRequest>?>.readOpenRequest(): Pair<String, EnvelopeOpenRequest>? = value

private fun MutableState<Pair<String, EnvelopeOpenRequest>?>.writeOpenRequest(value: Pair<String, EnvelopeOpenRequest>?) {
    this.value = value
}

/**
 * Handles the detail activity's result. The pending open request is used only when its key equals
 * the returned diary oid, so a result for another envelope never starts a clear. Read moments are
 * deleted whatever the result code. The clear, the pull ad and the echo-exit notice all require
 * RESULT_OK.
 */
private fun onDetailResult(
    scope: CoroutineScope,
    historyOpen: MutableState<Pair<String, EnvelopeOpenRequest>?>,
    recentlyRead: MutableState<EnvelopeClearState?>,
    repository: DiaryRepository,
    context: Context,
    result: androidx.activity.result.ActivityResult,
) {
    val diaryOid = result.data?.getStringExtra("envelope_diary_oid")
    val readMomentOids = result.data?.getStringArrayListExtra("envelope_read_moment_oids").orEmpty()
    val allRead = result.resultCode == Activity.RESULT_OK &&
        result.data?.getBooleanExtra("envelope_all_read", false) == true
    val isPullResult = result.resultCode == Activity.RESULT_OK &&
        result.data?.getBooleanExtra("envelope_is_pull", false) == true
    val readEnvelope = historyOpen.readOpenRequest()
        ?.takeIf { it.first == diaryOid }
        ?.second
    // Only an envelope read to the end starts the clear. Its brief, colour and source bounds come
    // from the stored request, so the overlay stands where the card was tapped.
    if (allRead && diaryOid != null && readEnvelope != null) {
        recentlyRead.writeClearState(
            EnvelopeClearState(
                diaryOid = diaryOid,
                brief = readEnvelope.brief,
                color = readEnvelope.color,
                sourceBounds = readEnvelope.sourceBounds,
            ),
        )
    }
    if (readMomentOids.isNotEmpty()) {
        scope.launch {
            deleteMomentsLocally(readMomentOids, repository)
        }
    }
    // A pull result shows the delayed pull ad. Otherwise the echo-exit controller is told of the
    // exit, except while the onboarding tour is active. At most one of the two ad paths runs per
    // result.
    if (isPullResult) {
        scope.launch {
            showPullAdAfterDelay(context)
        }
    } else if (result.resultCode == Activity.RESULT_OK && diaryOid != null && !OnboardingTour.isActive) {
        PangleEchoExitInterstitialAdController.onEchoDetailExited(
            shouldSuppressPullAds(context),
        )
    }
    // Both steps run for every result, whatever its code. A cancelled detail screen therefore
    // still closes the tour step and empties the pending open request.
    OnboardingTour.detailClosed()
    historyOpen.writeOpenRequest(null)
}

internal fun MutableState<Offset>.readOffset(): Offset = value

private fun MutableState<Offset>.writeOffset(value: Offset) {
    this.value = value
}

// Fades the top and bottom edges of the content to transparent.
private fun Modifier.verticalFadingEdges(edgeHeight: Dp): Modifier = graphicsLayer {
    compositingStrategy = CompositingStrategy.Offscreen
}.drawWithContent {
    drawContent()
    // Capped at half the height so the two gradient ramps never cross. Example: a 40 px tall box
    // with a 66 px edge gets edgePx 20, and the stops fall at 0, 0.5, 0.5 and 1.
    val edgePx = edgeHeight.toPx().coerceAtMost(size.height / 2f)
    if (edgePx <= 0f) return@drawWithContent

    // DstIn keeps drawn content only where the brush is opaque, so the content fades to
    // transparent over the top and bottom edgePx.
    drawRect(
        brush = Brush.verticalGradient(
            0f to Color.Transparent,
            (edgePx / size.height) to Color.Black,
            (1f - edgePx / size.height) to Color.Black,
            1f to Color.Transparent,
        ),
        blendMode = BlendMode.DstIn,
    )
}

/**
 * Opens the detail activity for one envelope. kind is the diary oid, or "PULL" for a pulled
 * envelope. It becomes the session's diaryOid and the key of the open request that onDetailResult
 * later compares with the returned oid. The detail preload is launched in scope and not awaited,
 * so the launch never waits for it.
 */
internal fun openEnvelopeDetail(
    scope: CoroutineScope,
    context: Context,
    view: View,
    repository: DiaryRepository,
    historyOpen: MutableState<Pair<String, EnvelopeOpenRequest>?>,
    detailLauncher: androidx.activity.compose.ManagedActivityResultLauncher<Intent, androidx.activity.result.ActivityResult>,
    kind: String,
    request: EnvelopeOpenRequest,
) {
    scope.launch {
        preloadEnvelopeDetail(
            diaryRepository = repository,
            request = request,
        )
    }
    // The pull interstitial is preloaded only for PULL, and the echo-exit one only for every other
    // kind. Each preload sits behind its own gate.
    val suppressPullAds = shouldSuppressPullAds(context)
    if (kind == "PULL" && InterstitialAdGate.canShow(suppressPullAds)) {
        PangleInterstitialAdController.preload(
            context = context,
            isPro = suppressPullAds,
        )
    }
    if (kind != "PULL" && EchoExitInterstitialAdGate.shouldPreload(suppressPullAds)) {
        PangleEchoExitInterstitialAdController.preload(
            context = context,
            isPro = suppressPullAds,
        )
    }
    // Stored before the launch so the result callback can find it. It is cleared again below if
    // the launch throws.
    historyOpen.writeOpenRequest(kind to request)
    PullSignals.report(context, request.initialMoment, "expand")
    OnboardingTour.envelopeOpened(kind)
    val sourceBounds = request.sourceBounds
    // A zero width is replaced by 1 so the fallback envelope still has a positive size. Example: a
    // 1080 px wide view gives a 388.8 by about 246.1 px envelope, which is 0.36 of the width at a
    // 1.58 aspect ratio.
    val width = view.width.takeIf { it > 0 } ?: 1
    val envelopeWidth = width * 0.36f
    val envelopeHeight = envelopeWidth / 1.58f
    val location = IntArray(2)
    // Screen coordinates of the view, used only when the request carries no source bounds.
    view.getLocationOnScreen(location)
    // Without source bounds the envelope starts centred on the view.
    val intent = EnvelopeDetailActivity.createIntent(
        context = context,
        session = EnvelopeDetailSession(
            diaryOid = kind,
            initialMoment = request.initialMoment,
            moments = request.moments,
            envelopeBrief = request.brief,
            envelopeColorArgb = request.color.toArgb(),
            envelopeCount = request.moments.size,
            sourceLeftOnScreen = sourceBounds?.left ?: (location[0] + (view.width - envelopeWidth) / 2f),
            sourceTopOnScreen = sourceBounds?.top ?: (location[1] + (view.height - envelopeHeight) / 2f),
            sourceWidth = sourceBounds?.width ?: envelopeWidth,
            sourceHeight = sourceBounds?.height ?: envelopeHeight,
        ),
    )
    // overridePendingTransition(0, 0) removes the window animation for this launch. It runs only
    // when an enclosing ComponentActivity is found. The session's source rectangle tells the
    // detail screen where the envelope starts.
    val launched = runCatching {
        detailLauncher.launch(intent)
        context.findComponentActivity()?.overridePendingTransition(0, 0)
    }
    // A failed launch clears the pending request and passes the intent to
    // EnvelopeDetailActivity.discardIntent, so no stale open request is left behind.
    if (launched.isFailure) {
        historyOpen.writeOpenRequest(null)
        EnvelopeDetailActivity.discardIntent(intent)
    }
}

/**
 * One tappable envelope for a diary's moments. It chooses the text, badge and dialog from the
 * diary's status, and reports its screen bounds for the tour and for the opening animation. It
 * owns the rejected, processing and delete dialogs, and a successful delete hides the card
 * locally. isDisabled hides the card and blocks taps, while isEnabled only blocks taps.
 */
@Composable
internal fun EnvelopeGroupCard(
    diaryOid: String,
    moments: List<Moment>,
    item: MomentStatusItem?,
    repository: DiaryRepository,
    isDisabled: Boolean,
    isEnabled: Boolean,
    onMatch: (String, String) -> Unit,
    onOpenRequest: (EnvelopeOpenRequest) -> Unit,
    modifier: Modifier = Modifier,
    highlighted: Boolean = true,
    targetBounds: Rect? = null,
    onTargetBounds: ((Rect?) -> Unit)? = null
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val hapticFeedback = LocalHapticFeedback.current
    val isHapticEnabled by ThemeStore.hapticEnabled
    // All per-card state is keyed on diaryOid. If this call site is reused for another diary, the
    // bounds, loaded text and dialog flags all start over.
    val cardBounds = remember(diaryOid) { mutableStateOf(FloatBounds(0f, 0f, 0f, 0f)) }
    var matchText by remember(diaryOid) { mutableStateOf<String?>(null) }
    var showRejectedDialog by remember(diaryOid) { mutableStateOf(false) }
    var showDeleteDialog by remember(diaryOid) { mutableStateOf(false) }
    var showProcessingDialog by remember(diaryOid) { mutableStateOf(false) }
    var isDeleting by remember(diaryOid) { mutableStateOf(false) }
    var isWorking by remember(diaryOid) { mutableStateOf(false) }
    var isRemoved by remember(diaryOid) { mutableStateOf(false) }

    // Loads the user's own diary text to head the envelope. PULL has no own diary. A failed lookup
    // leaves matchText null, so the fallbacks below apply.
    LaunchedEffect(diaryOid) {
        if (diaryOid != "PULL") {
            repository.envelopeMatchContent(diaryOid).onSuccess { matchText = it }
        }
    }

    // Set only by a successful delete. The card stays gone until diaryOid changes, even while the
    // incoming lists still include the diary.
    if (isRemoved) {
        // A removed card draws nothing and releases its first-run target
        SideEffect {
            onTargetBounds?.invoke(null)
        }
        return
    }

    val themeMode by ThemeStore.appThemeMode
    // SYSTEM follows the device setting. Any mode other than DARK or dark-SYSTEM counts as light.
    val isDark = themeMode == AppThemeMode.DARK || (themeMode == AppThemeMode.SYSTEM && isSystemInDarkTheme())
    val palette = resolveEnvelopePalette(isDark, MaterialTheme.colorScheme.primary)
    val accent = palette.body

    val message = item?.status
    val itemBrief = item?.brief

    // Order of precedence: the user's own diary text, then the status brief, then the first
    // moment's matched diary content, each trimmed. A PULL card with none of these falls back to a
    // fixed string. For other cards a blank result stays blank.
    val envText = remember(diaryOid, matchText, moments, message, itemBrief) {
        val mBrief = matchText?.trim().orEmpty()
        if (mBrief.isNotBlank()) mBrief
        else {
            val iBrief = itemBrief?.trim().orEmpty()
            if (iBrief.isNotBlank()) iBrief
            else if (diaryOid == "PULL") {
                moments.firstOrNull()?.matched_diary_content?.trim().orEmpty()
                    .ifBlank { "\u4e3a\u4f60\u53d1\u73b0\u7684\u5171\u9e23" }
            } else moments.firstOrNull()?.matched_diary_content?.trim().orEmpty()
        }
    }

    // no_match always replaces the text. rejected does so only when no text was found, so a
    // rejected diary still shows its own content when it has any.
    val displayText = remember(diaryOid, envText, message) {
        when {
            message == "no_match" -> "暂未匹配到同频"
            message == "rejected" && envText.isBlank() -> "这条动态暂时不能进入同频"
            else -> envText
        }
    }

    val isEmpty = moments.isEmpty()
    val isRejected = message == "rejected"
    val isReviewing = message == "reviewing"
    val isSearching = message == "searching"
    // A diary under review or search with no moments yet counts as processing. With moments it
    // opens like any other card.
    val isProcessing = isEmpty && (isReviewing || isSearching)
    // An empty card shows the status's echoCount, or 0 with no status item. A card with three
    // grouped moments shows 3 whatever echoCount says.
    val displayCount = if (isEmpty) item?.echoCount ?: 0 else moments.size

    var showConfetti by remember(diaryOid) { mutableStateOf(false) }
    // Restarts whenever a key changes. Once the card has moments and is not processing, it plays
    // two haptic ticks 20 ms apart (if enabled) and shows the confetti for 900 ms. Leaving
    // composition cancels the wait.
    LaunchedEffect(diaryOid, isProcessing, isEmpty, message) {
        if (!isProcessing && !isEmpty) {
            showConfetti = true
            if (isHapticEnabled) {
                hapticFeedback.performHapticFeedback(HapticFeedbackType.LongPress)
                delay(20)
                hapticFeedback.performHapticFeedback(HapticFeedbackType.TextHandleMove)
            }
            delay(900)
            showConfetti = false
        }
    }

    // An empty card is tappable only to show the rejected or processing dialog. A disabled card
    // never opens, nor does one that is not enabled (the list scrolls or another open is pending).
    val canOpen = (!isEmpty || isRejected || isProcessing) && !isDisabled && isEnabled

    // Only a highlighted, enabled, non-rejected card whose first moment qualifies reports itself
    // to the first-run guide.
    val isFirstRunTarget = highlighted && !isDisabled && !isRejected && (moments.firstOrNull()?.isFirstRunGuideTarget() == true)
    // targetBounds acts as the viewport here. The helper returns the modifier unchanged when the
    // card is not the target or no callback was given.
    val targetModifier = firstRunTargetBounds(modifier, isFirstRunTarget, targetBounds, onTargetBounds)

    Box(
        modifier = targetModifier
            .onGloballyPositioned { coords ->
                onGroupCardPositioned(diaryOid, cardBounds, coords)
            }
            .graphicsLayer {
                // Clipping is off so the rotated layer and the badges, which are pushed past the
                // corner, are not cut off.
                clip = false
                // Hidden while the onboarding flight for this diary has not landed yet
                val inFlight = OnboardingTour.diaryOid == diaryOid && OnboardingTour.flight?.landed == false
                // Alpha 0 hides the card without changing layout, so its bounds keep being
                // reported and its neighbours keep their places.
                alpha = if (!isDisabled && !inFlight) 1f else 0f
            }
            .clickable(enabled = canOpen) {
                if (isHapticEnabled) {
                    hapticFeedback.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                }
                when {
                    // Processing is checked before rejected, and neither branch reads moments. The
                    // else branch runs only for a non-empty card, because canOpen allows an empty
                    // card only when it is rejected or processing, so moments.first() cannot fail
                    // there.
                    isProcessing -> showProcessingDialog = true
                    isRejected -> showRejectedDialog = true
                    else -> {
                        // The source bounds are the last placed screen rectangle, which is all
                        // zeros before the first layout.
                        val request = EnvelopeOpenRequest(
                            initialMoment = moments.first(),
                            moments = moments,
                            brief = displayText,
                            color = accent,
                            sourceBounds = getGroupBounds(cardBounds)
                        )
                        onOpenRequest(request)
                    }
                }
            },
    ) {
        val layerOffsets = listOf(
            0.dp to 0.dp,
            4.dp to (-4).dp,
            (-4).dp to 4.dp,
            (-4).dp to (-4).dp,
            4.dp to 4.dp
        )
        val layerRotations = listOf(0f, -1.2f, 1.2f, -0.9f, 0.9f)
        // Only the front layer is drawn
        for (index in 0 downTo 0) {
            // Index 0 has zero offset and zero rotation, so the front envelope sits exactly on the
            // card's bounds and is the one that carries the text.
            val (dx, dy) = layerOffsets[index]
            FlatEnvelopeLayer(
                if (index == 0) displayText else "",
                palette,
                index == 0,
                0f,
                Modifier.matchParentSize().offset(dx, dy).graphicsLayer { rotationZ = layerRotations[index] }
            )
        }
        when {
            // A status badge replaces the count: a spinning badge while processing, an alert badge
            // when rejected, otherwise the count.
            isProcessing -> PublishingBadge(modifier = Modifier.align(Alignment.TopEnd).offset(8.dp, (-8).dp))
            isRejected -> RejectedBadge(modifier = Modifier.align(Alignment.TopEnd).offset(8.dp, (-8).dp))
            else -> CountBadge(count = displayCount, modifier = Modifier.align(Alignment.TopEnd).offset(8.dp, (-8).dp))
        }
        if (showConfetti) {
            // Both boxes are anchored top-end. The badge's centre lands 5 dp inside the card's
            // corner and this 58 dp burst's centre 7 dp inside, so the burst surrounds the badge.
            MiniConfettiBurst(modifier = Modifier.align(Alignment.TopEnd).offset(22.dp, (-22).dp))
        }
    }

    // Re-edit passes the diary oid and the shown text to onMatch. Delete moves on to the delete
    // dialog. Both buttons and dismissal wait while isWorking is set.
    if (showRejectedDialog) {
        AlertDialog(
            onDismissRequest = { if (!isWorking) showRejectedDialog = false },
            confirmButton = {
                TextButton(
                    enabled = !isWorking,
                    onClick = {
                        // The original is deleted once the re-edited draft is published (home's
                        // composer result), so the card stays until then.
                        showRejectedDialog = false
                        onMatch(diaryOid, displayText)
                    }
                ) { Text("重新编辑") }
            },
            dismissButton = {
                TextButton(
                    enabled = !isWorking,
                    onClick = { showRejectedDialog = false; showDeleteDialog = true },
                    content = ExpressEnvelopeStackSingletons.rejectedDeleteLabel,
                )
            },
            title = { Text("未通过审核") },
            text = { Text("这条动态暂时不能进入同频，可以修改后重新发布") },
            containerColor = MaterialTheme.colorScheme.surface
        )
    }

    // Confirming deletes the diary through the repository. Success hides the card through
    // isRemoved, failure shows a toast, and the dialog closes either way. The button label and
    // message depend on whether the diary is under review or being searched.
    if (showProcessingDialog) {
        AlertDialog(
            onDismissRequest = { showProcessingDialog = false },
            confirmButton = {
                TextButton(
                    enabled = !isWorking,
                    onClick = {
                        isWorking = true
                        scope.launch {
                            repository.deleteDiary(diaryOid)
                                .onSuccess { isRemoved = true }
                                .onFailure { Toast.makeText(context, "操作失败，请稍后再试", Toast.LENGTH_SHORT).show() }
                            isWorking = false
                            showProcessingDialog = false
                        }
                    }
                ) { Text(if (isReviewing) "撤回审核" else "停止匹配") }
            },
            dismissButton = {
                TextButton(
                    enabled = !isWorking,
                    onClick = { showProcessingDialog = false }
                ) { Text("继续等待") }
            },
            title = { Text("正在处理") },
            text = { Text(if (isReviewing) "这条动态正在审核中" else "正在为你寻找同频") },
            containerColor = MaterialTheme.colorScheme.surface
        )
    }

    // Same delete flow as the processing dialog, guarded by its own isDeleting flag so dismissal
    // is blocked while the request runs.
    if (showDeleteDialog) {
        AlertDialog(
            onDismissRequest = { if (!isDeleting) showDeleteDialog = false },
            confirmButton = {
                TextButton(
                    enabled = !isDeleting,
                    onClick = {
                        isDeleting = true
                        scope.launch {
                            repository.deleteDiary(diaryOid)
                                .onSuccess { isRemoved = true }
                                .onFailure { Toast.makeText(context, "删除失败，请稍后再试", Toast.LENGTH_SHORT).show() }
                            isDeleting = false
                            showDeleteDialog = false
                        }
                    }
                ) { Text("删除") }
            },
            dismissButton = {
                TextButton(
                    enabled = !isDeleting,
                    onClick = { showDeleteDialog = false }
                ) { Text("取消") }
            },
            title = { Text("删除动态") },
            text = { Text("删除后无法恢复，确定要删除吗？") },
            containerColor = MaterialTheme.colorScheme.surface
        )
    }
}

private fun getGroupBounds(state: MutableState<FloatBounds>): FloatBounds = state.value

private fun setGroupBounds(state: MutableState<FloatBounds>, value: FloatBounds) { state.value = value }

private fun getGroupText(state: MutableState<String>): String = state.value

private fun isGroupDialogOpen(state: MutableState<Boolean>): Boolean = state.value

private fun setGroupDialogOpen(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun isGroupMenuOpen(state: MutableState<Boolean>): Boolean = state.value

private fun setGroupMenuOpen(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun isGroupSheetOpen(state: MutableState<Boolean>): Boolean = state.value

private fun setGroupSheetOpen(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun isGroupFlagA(state: MutableState<Boolean>): Boolean = state.value

private fun setGroupFlagA(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun isGroupFlagB(state: MutableState<Boolean>): Boolean = state.value

private fun setGroupFlagB(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun isGroupFlagC(state: MutableState<Boolean>): Boolean = state.value

private fun setGroupFlagC(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun isGroupFlagD(state: MutableState<Boolean>): Boolean = state.value

private fun setGroupFlagD(state: MutableState<Boolean>, value: Boolean) { state.value = value }

/**
 * Runs on every placement. It stores the card's screen position and size for the open request, and
 * during the tour it also writes a spotlight rectangle.
 */
private fun onGroupCardPositioned(s: String, state: MutableState<FloatBounds>, coordinates: LayoutCoordinates) {
    val position = coordinates.positionOnScreen()
    setGroupBounds(state, FloatBounds(position.x, position.y, coordinates.size.width.toFloat(), coordinates.size.height.toFloat()))
    if (!OnboardingTour.isActive) return
    // Spotlight area for the onboarding tour.
    val spotlight =
        Rect(position.x, position.y, position.x + coordinates.size.width, position.y + coordinates.size.height)
    // The first matching branch wins. The tour's own diary sets envelopeBounds. With no tour
    // diary, every non-PULL card writes envelopeBounds, so the last card placed wins. The PULL
    // card sets pullEnvelopeBounds.
    when {
        OnboardingTour.diaryOid == s -> OnboardingTour.envelopeBounds = spotlight
        OnboardingTour.diaryOid == null && s != "PULL" -> OnboardingTour.envelopeBounds = spotlight
        s == "PULL" -> OnboardingTour.pullEnvelopeBounds = spotlight
    }
}

/**
 * Plays the clear animation for an envelope read to the end. The envelope and an empty count badge
 * stand at the card's last bounds, then shrink and fade while a white poof spreads over them. When
 * the animation ends, onClear receives the state.
 */
@Composable
private fun EnvelopeClearOverlay(state: EnvelopeClearState, origin: Offset, onClear: (EnvelopeClearState) -> Unit) {
    val density = LocalDensity.current
    // Keyed on the diary, so a new envelope starts from 0. A new state for the same diary restarts
    // the effect, but the animation continues from its current value.
    val progress = remember(state.diaryOid) { Animatable(0f) }
    LaunchedEffect(state) {
        progress.animateTo(1f)
        onClear(state)
    }
    val cardWidth = with(density) { 128.dp.toPx() }
    val cardHeight = with(density) { 80.dp.toPx() }
    // Without source bounds the overlay sits at the stack origin as a 128 by 80 dp card.
    val source = state.sourceBounds ?: FloatBounds(origin.x, origin.y, cardWidth, cardHeight)
    // Source bounds are screen coordinates. Subtracting the stack's screen origin turns them into
    // an offset inside this box. Example: a source left of 300 with an origin x of 40 places the
    // card 260 px from the left.
    val originDx = source.left - origin.x
    val originDy = source.top - origin.y
    val value = progress.value.coerceIn(0f, 1f)
    // Fades over the first 18% of the animation. At value 0.09 binding is 0.5, and from 0.18
    // onward it is 0, leaving only the poof visible.
    val binding = (1f - value / 0.18f).coerceIn(0f, 1f)
    val appMode = ThemeStore.appThemeMode.value
    val isDarkTheme = when (appMode) { sg.weltevio.next.data.local.AppThemeMode.DARK -> true; sg.weltevio.next.data.local.AppThemeMode.SYSTEM -> isSystemInDarkTheme(); else -> false }
    // copy with one positional argument replaces the palette's first component with the envelope's
    // stored colour.
    val palette = resolveEnvelopePalette(isDarkTheme, MaterialTheme.colorScheme.primary).copy(state.color)
    Box(Modifier.fillMaxSize().wrapContentSize(Alignment.TopStart, unbounded = true).offset { IntOffset(originDx.roundToInt(), originDy.roundToInt()) }.size(with(density) { source.width.toDp() }, with(density) { source.height.toDp() }), contentAlignment = Alignment.TopStart) {
        // Drawn with flap progress 0, so the flap stays shut and no strips show. The envelope
        // shrinks to 92% as value reaches 1.
        EnvelopeVisual(state.brief, palette, true, { 0f }, Modifier.matchParentSize().graphicsLayer { alpha = binding; val scale = 1f - value * 0.08f; scaleX = scale; scaleY = scale })
        CountBadge(0, Modifier.align(Alignment.TopEnd).offset(8.dp, (-8).dp).graphicsLayer { alpha = binding })
        // Hidden until the animation leaves 0. WhitePoofBurst also draws nothing at 0.
        WhitePoofBurst(value, Modifier.matchParentSize().graphicsLayer { alpha = if (value <= 0f) 0f else 1f })
    }
}

/**
 * Stack icon for an envelope count. At zero it shows one empty envelope image. Otherwise it shows
 * three fanned envelope images with a count badge, plus a white poof. The poof plays by itself
 * when count is positive and no override is given. A non-null poofProgressOverride drives the poof
 * instead and stops the built-in playback.
 */
@Composable
fun ExpressEnvelopeStack(
    count: Int,
    modifier: Modifier = Modifier,
    poofProgressOverride: Float? = null,
) {
    val poof = remember { Animatable(0f) }
    // A count that changes but stays positive leaves this true, so the effect below does not
    // replay. It replays when the count rises from 0 or the override is removed.
    val shouldPlayPoof = remember(count, poofProgressOverride) { count > 0 && poofProgressOverride == null }
    val poofProgress = poofProgressOverride ?: poof.value

    LaunchedEffect(shouldPlayPoof) {
        if (shouldPlayPoof) {
            // Snapped back to 0 before each run so a replay always starts from the beginning.
            poof.snapTo(0f)
            poof.animateTo(
                targetValue = 1f,
                animationSpec = tween(durationMillis = 560),
            )
        }
    }

    Box(modifier = modifier, contentAlignment = Alignment.Center) {
        if (count <= 0) {
            Image(
                painter = painterResource(R.drawable.ic_envelope_new2_2),
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Fit,
            )
        }
        // Drawn after the empty image and before the stacked cards, so when count is above 0 the
        // cards cover the poof where they overlap.
        WhitePoofBurst(
            progress = poofProgress,
            modifier = Modifier.matchParentSize(),
        )
        if (count > 0) {
            // Painted back to front: the smallest and most turned card first, and the full-size
            // upright card last, on top.
            Box(modifier = Modifier.fillMaxSize()) {
                EnvelopeCard(
                    resId = R.drawable.ic_envelope_new2_2,
                    scale = 0.76f,
                    moveX = (-4).dp,
                    moveY = 8.dp,
                    rotate = -8f,
                )
                EnvelopeCard(
                    resId = R.drawable.ic_envelope_new2_2,
                    scale = 0.88f,
                    moveX = 0.dp,
                    moveY = 2.dp,
                    rotate = 7f,
                )
                EnvelopeCard(
                    resId = R.drawable.ic_envelope_new2_2,
                    scale = 1.0f,
                    moveX = 8.dp,
                    moveY = (-3).dp,
                    rotate = 0f,
                )
                CountBadge(
                    count = count,
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .offset(x = 18.dp, y = (-16).dp),
                )
            }
        }
    }
}

/**
 * Draws 22 soft white dots and a central glow for a progress from 0 to 1. The dots move outward,
 * grow and fade. At 0 nothing is drawn, and at 1 every alpha has reached 0.
 */
@Composable
private fun WhitePoofBurst(
    progress: Float,
    modifier: Modifier = Modifier,
) {
    val p = progress.coerceIn(0f, 1f)
    Canvas(modifier = modifier) {
        if (p <= 0f) return@Canvas

        val center = Offset(size.width / 2f, size.height / 2f)
        val minSide = min(size.width, size.height)

        // Radii scale with the shorter side, so the burst keeps its shape in boxes that are not
        // square.
        val baseRadius = minSide * 0.18f
        val maxRadius = minSide * 0.58f
        // 柔白色系粒子
        val colors = listOf(
            Color.White.copy(alpha = 0.92f),
            Color(0xFFFFF7FA).copy(alpha = 0.82f),
            Color(0xFFEFEAF1).copy(alpha = 0.72f),
            Color(0xFFDCD6DE).copy(alpha = 0.62f),
        )

        // Each dot's variation comes from i modulo 3, 4, 5 and 6 rather than from randomness, so
        // the pattern is identical on every frame and every run.
        val count = 22
        repeat(count) { i ->
            val angle = ((i / count.toFloat()) * 2f * PI.toFloat()) + (i % 5) * 0.11f
            // Every third dot travels only 72% as far. Example with a 100 px shorter side at p =
            // 1: dot 0 sits 18 + 58 × 0.78 × 0.72 ≈ 50.6 px from the centre, and dot 1 sits 18 +
            // 58 × 0.835 ≈ 66.4 px away.
            val spread = baseRadius + maxRadius * p * (0.78f + (i % 6) * 0.055f) * (if (i % 3 == 0) 0.72f else 1f)
            // Dots drift upward in proportion to i % 4. Those with i % 4 == 3 rise the full 10 dp
            // at p = 1, and those with i % 4 == 0 stay level.
            val rise = -10.dp.toPx() * p * (i % 4) / 3f
            val x = center.x + cos(angle) * spread
            val y = center.y + sin(angle) * spread + rise
            // Fades linearly and is multiplied by each colour's own alpha.
            val alpha = (1f - p).coerceIn(0f, 1f)
            // The base radius runs from 5.5 to 13.9 dp depending on i % 5. It is then scaled from
            // 0.82 up to 1.54 times as progress grows.
            val radius = (5.5.dp.toPx() + (i % 5) * 2.1.dp.toPx()) * (0.82f + 0.72f * p)
            val color = colors[i % colors.size]
            drawCircle(
                color = color.copy(alpha = alpha * color.alpha),
                radius = radius,
                center = Offset(x, y),
            )
        }

        // 中心高光：更像一团柔白膨胀，而不是色块
        drawCircle(
            color = Color.White.copy(alpha = (1f - p * 1.35f).coerceIn(0f, 1f) * 0.50f),
            radius = minSide * (0.20f + 0.28f * p),
            center = center,
        )
    }
}

/**
 * 42% of the way from white to the primary colour. The confetti uses it as its base colour.
 */
private fun softBadgeBackground(primary: Color): Color =
    lerp(Color.White, primary, 0.42f)

/**
 * 58% of the way toward the primary colour, a stronger tint used for badge rings, badge icons and
 * the confetti.
 */
private fun softBadgeAccent(primary: Color): Color =
    lerp(Color.White, primary, 0.58f)

/**
 * A translucent grey rounded box with white 12 sp text, centred and line-spaced at 16 sp.
 */
@Composable
internal fun EnvelopeStackNotice(
    text: String,
    modifier: Modifier = Modifier,
) {
    val noticeColor = Color(0xFFE6E6E6).copy(alpha = 0.38f)
    Box(
        modifier = modifier
            .background(
                color = noticeColor,
                shape = RoundedCornerShape(8.dp),
            )
            .padding(horizontal = 12.dp, vertical = 8.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = text,
            color = Color.White,
            fontSize = 12.sp,
            fontWeight = FontWeight.Medium,
            fontFamily = wqyMicrohei,
            textAlign = TextAlign.Center,
            lineHeight = 16.sp,
        )
    }
}

/**
 * A 26 dp circle in the theme fill colour with a white ring, showing the number in the matching
 * on-fill colour.
 */
@Composable
private fun CountBadge(
    count: Int,
    modifier: Modifier = Modifier
) {
    val accent = appThemeFill()
    Box(
        modifier = modifier
            .size(26.dp)
            .background(accent.fill, CircleShape)
            .border(1.dp, Color.White.copy(alpha = 0.92f), CircleShape),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = count.toString(),
            color = accent.onFill,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = wqyMicrohei,
            textAlign = TextAlign.Center,
        )
    }
}

// This part of the file holds two badge composables and a confetti burst animation.
// Used here, declared elsewhere:
// private fun softBadgeBackground(primary: Color): Color
// private fun softBadgeAccent(primary: Color): Color

@Composable
private fun RejectedBadge(modifier: Modifier = Modifier) {
    // White disc with an accent ring and an alert icon, marking a rejected diary.
    val primary = ThemeStore.appPrimaryColor.value
    val accent = softBadgeAccent(primary)
    Box(
        modifier = modifier
            .size(26.dp)
            .background(Color.White.copy(alpha = 0.96f), CircleShape)
            .border(2.dp, accent.copy(alpha = 0.85f), CircleShape),
        contentAlignment = Alignment.Center
    ) {
        Icon(
            imageVector = Icons.Rounded.PriorityHigh,
            contentDescription = "未通过同频审核",
            modifier = Modifier.size(15.dp),
            tint = accent
        )
    }
}

@Composable
private fun PublishingBadge(modifier: Modifier = Modifier) {
    val primary = ThemeStore.appPrimaryColor.value
    val accent = softBadgeAccent(primary)
    // One full turn every 1100 ms at constant speed, restarting at 0 so the spin shows no pause.
    val transition = rememberInfiniteTransition(label = "publishing_badge_spin")
    val rotation = transition.animateFloat(
        initialValue = 0f,
        targetValue = 360f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 1100, easing = LinearEasing),
            repeatMode = RepeatMode.Restart
        ),
        label = "publishing_badge_rotation"
    )
    Box(
        modifier = modifier
            .size(26.dp)
            .background(Color.White.copy(alpha = 0.96f), CircleShape)
            .border(2.dp, accent.copy(alpha = 0.85f), CircleShape),
        contentAlignment = Alignment.Center
    ) {
        Icon(
            imageVector = Icons.Rounded.Refresh,
            contentDescription = "系统正在寻找同频中",
            modifier = Modifier
                .size(15.dp)
                .graphicsLayer { rotationZ = rotation.value },
            tint = accent
        )
    }
}

@Composable
private fun MiniConfettiBurst(modifier: Modifier = Modifier) {
    val primary = ThemeStore.appPrimaryColor.value
    val badgeBg = softBadgeBackground(primary)
    val accent = softBadgeAccent(primary)
    // Animated from 0 to 1 over 420 ms once per composition. The card removes the burst after 900
    // ms, so each new burst starts from 0.
    val progress = remember { Animatable(0f) }
    LaunchedEffect(Unit) {
        progress.animateTo(1f, animationSpec = tween(420, easing = FastOutSlowInEasing))
    }
    Canvas(modifier = modifier.size(58.dp)) {
        val center = androidx.compose.ui.geometry.Offset(size.width / 2f, size.height / 2f)
        val colors = listOf(
            badgeBg,
            Color.White,
            accent,
            Color(0xFFB8E7FF),
            badgeBg.copy(alpha = 0.85f)
        )
        // Dots fade out completely by the end and shrink to 65% of their 2.3 dp radius.
        val alpha = (1f - progress.value).coerceIn(0f, 1f)
        val start = 7.dp.toPx()
        val distance = 22.dp.toPx() * progress.value
        // Ten dots spread evenly around the center, moving outward and fading as progress grows
        repeat(10) { index ->
            val angle = index / 10f * 2f * Math.PI.toFloat()
            // The distance grows from 7 dp to an end value set by index % 3: between 7 + 22 × 0.72
            // ≈ 22.8 dp and 7 + 22 × 1.0 = 29 dp.
            val radius = start + distance * (0.72f + (index % 3) * 0.14f)
            val point = androidx.compose.ui.geometry.Offset(
                x = center.x + cos(angle) * radius,
                y = center.y + sin(angle) * radius
            )
            drawCircle(
                color = colors[index % colors.size].copy(alpha = alpha),
                radius = 2.3f.dp.toPx() * (1f - progress.value * 0.35f),
                center = point
            )
        }
    }
}

/**
 * Wraps EnvelopeVisual with a fixed flap progress. The stack passes 0, so the flap stays closed
 * and no strips show.
 */
@Composable
private fun FlatEnvelopeLayer(
    brief: String,
    palette: EnvelopePalette,
    isOpen: Boolean,
    progress: Float,
    modifier: Modifier = Modifier,
) {
    EnvelopeVisual(
        brief = brief,
        palette = palette,
        isOpen = isOpen,
        flapOpenProgress = { progress },
        modifier = modifier,
    )
}

/**
 * Draws an envelope whose body takes the sender's colour, with a count badge. flapOpenProgress is
 * only invoked inside drawing, so an animation can move the flap without recomposing this
 * composable.
 */
@Composable
fun EnvelopeTransitionVisual(
    brief: String,
    senderColor: Color,
    count: Int,
    flapOpenProgress: () -> Float,
    modifier: Modifier = Modifier,
) {
    val appTheme = ThemeStore.appThemeMode.value
    val isDarkTheme = when (appTheme) {
        AppThemeMode.SYSTEM -> androidx.compose.foundation.isSystemInDarkTheme()
        AppThemeMode.LIGHT -> false
        AppThemeMode.DARK -> true
    }
    val basePalette = resolveEnvelopePalette(isDarkTheme, MaterialTheme.colorScheme.primary)
    val palette = basePalette.copy(body = senderColor)
    Box(modifier = modifier) {
        EnvelopeVisual(
            brief = brief,
            palette = palette,
            isOpen = true,
            flapOpenProgress = flapOpenProgress,
            modifier = Modifier.matchParentSize(),
        )
        CountBadge(
            count = count,
            modifier = Modifier
                .align(Alignment.TopEnd)
                .offset(x = 8.dp, y = (-8).dp),
        )
    }
}

/**
 * Pure-visual envelope: colored rounded-square body + V flap + letter stripes.
 * No interaction, no badges, no overlays.
 */
@Composable
private fun EnvelopeVisual(
    brief: String,
    palette: EnvelopePalette,
    isOpen: Boolean,
    flapOpenProgress: () -> Float,
    modifier: Modifier = Modifier,
    cornerRadius: Dp = 10.dp,
) {
    // The Surface's rounded shape clips the canvas, so strips that slide past the right edge are
    // cut off there.
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(cornerRadius),
        color = palette.body,
        shadowElevation = 4.dp,
        border = BorderStroke(1.dp, palette.border),
    ) {
        Canvas(Modifier.fillMaxSize()) {
            val w = size.width
            val h = size.height

            // 1) Letter strips — slid out from behind the flap when open.
            val open = flapOpenProgress().coerceIn(0f, 1f)
            // Strips appear only once the flap starts opening, and their alpha rises to at most
            // 0.7.
            if (open > 0f) {
                // Each strip is 12% of the height, with centres at 46%, 62% and 78% of the height.
                val stripH = (h * 0.12f).toFloat()
                val sideInset = w * 0.06f
                val centers = listOf(0.46f, 0.62f, 0.78f)
                val stripAlpha = 0.7f * open
                val startX = -sideInset
                val endX = w + sideInset
                // A strip's left edge moves from -sideInset to w + sideInset as open goes from 0
                // to 1. Example: with w = 200 and open = 0.5, the left edge is at -12 + 224 × 0.5
                // = 100.
                val travel = (endX - startX) * open
                for (yRatio in centers) {
                    val top = yRatio * h - stripH / 2
                    drawRect(
                        color = Color.White.copy(alpha = stripAlpha),
                        topLeft = Offset(startX + travel, top),
                        size = Size(w - sideInset * 2, stripH),
                        style = Fill,
                    )
                }
            }

            // 2) V flap — painted LAST so it visually covers any letter strip.
            //    Drawn point is DOWN (apex near middle-top, corners near the
            //    top edge).
            //
            //    Open progress lerps the apex from y=0.50 up to y=-0.50.
            //    Two subtle shifts accompany it:
            //      - the inner corners shrink 2% toward center as open grows
            //      - alpha decays from 1.0 → 0 over the first 25% of open
            val flapApexYRatio = 0.50f + (-0.50f - 0.50f) * open
            val flapApexXShrink = 1f - open * 0.02f
            // Reaches 0 at open = 0.25, when the apex has risen from 0.50h to 0.25h. Past that
            // point the flap is not drawn at all.
            val flapAlpha = (1f - open * 4f).coerceIn(0f, 1f)
            if (flapAlpha > 0f) {
                val cx = w / 2f
                val flapEdgeY = 0f
                val flapApexY = h * flapApexYRatio
                val leftCornerX = w * 0.05f
                val rightCornerX = w * 0.95f
                // Inner corners are pulled toward cx by the shrink factor. At open = 0.25 they
                // have moved 0.5% of the way.
                val innerLeftX = cx + (leftCornerX - cx) * flapApexXShrink
                val innerRightX = cx + (rightCornerX - cx) * flapApexXShrink
                // Each half is a triangle from a top corner down to the apex line and across to
                // the centre. The two halves meet at cx.
                val leftPath = Path().apply {
                    moveTo(leftCornerX, flapEdgeY)
                    lineTo(innerLeftX, flapApexY)
                    lineTo(cx, flapApexY)
                    close()
                }
                val rightPath = Path().apply {
                    moveTo(rightCornerX, flapEdgeY)
                    lineTo(innerRightX, flapApexY)
                    lineTo(cx, flapApexY)
                    close()
                }
                drawPath(leftPath, color = palette.line.copy(alpha = flapAlpha), style = Fill)
                drawPath(rightPath, color = palette.line.copy(alpha = flapAlpha), style = Fill)
            }
        }
    }
}

// Walks the ContextWrapper chain until it reaches a ComponentActivity.
internal fun Context.findComponentActivity(): ComponentActivity? {
    var current: Context? = this
    while (current is ContextWrapper) {
        if (current is ComponentActivity) return current
        current = current.baseContext
    }
    // Reached when the chain hits a context that is not a ContextWrapper without having met a
    // ComponentActivity.
    return null
}

/**
 * Lays the slots out as rows of up to three in a LazyColumn that starts at its bottom edge and
 * fades at the top and bottom. It owns the activity-result launcher and the pending open request,
 * both shared with every row. While a clear is set, it draws the clear overlay above the list. The
 * list's on-screen viewport is kept in state and handed to each row along with the first-run guide
 * target.
 */
@Composable
private fun ExpressEnvelopeStackContent(
    sourceView: View,
    orderedKeys: List<String>,
    statusItems: List<MomentStatusItem>,
    groupedMoments: Map<String, List<Moment>>,
    statusByDiary: Map<String, MomentStatusItem>,
    contentPadding: PaddingValues,
    context: Context,
    scope: CoroutineScope,
    diaryRepository: DiaryRepository,
    guideDiaryOid: String?,
    onGuideBoundsChanged: (Rect?) -> Unit,
    onReEditRejectedDiary: (String, String) -> Unit,
    clearingStateHolder: MutableState<EnvelopeClearState?>,
) {
    var clearingState by clearingStateHolder
    // Holds the kind and request of the envelope being opened. openEnvelopeDetail writes it and
    // onDetailResult empties it.
    val activeOpenRequestHolder = remember { mutableStateOf<Pair<String, EnvelopeOpenRequest>?>(null) }
    // The result deletes the read moments locally, starts the clear of an envelope read to the
    // end, and plays the pull or echo-exit ad; it always releases the open request.
    val detailLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.StartActivityForResult(),
    ) { result ->
        onDetailResult(scope, activeOpenRequestHolder, clearingStateHolder, diaryRepository, context, result)
    }
    // Screen position of this box. The clear overlay converts source bounds against this origin.
    var stackOrigin by remember { mutableStateOf(Offset.Zero) }
    val guideViewportBoundsHolder = remember { mutableStateOf<Rect?>(null) }
    var guideViewportBounds by guideViewportBoundsHolder
    BoxWithConstraints(
        modifier = Modifier.fillMaxSize()
            .onGloballyPositioned { stackOrigin = it.positionOnScreen() },
        contentAlignment = Alignment.Center,
    ) {
        val envelopeSpacing = 12.dp
        val rowSpacing = 18.dp
        val fadeEdgeHeight = 22.dp
        val orderedSize = orderedKeys.size
        // The first row takes the remainder so every following row is full.
        val rows = remember(orderedKeys) {
            // Example: 7 slots give rows of 1, 3 and 3, while 6 slots give 3 and 3. Any short row
            // is always the top one.
            val remainder = orderedKeys.size % 3
            if (remainder == 0) orderedKeys.chunked(3)
            else listOf(orderedKeys.take(remainder)) + orderedKeys.drop(remainder).chunked(3)
        }
        // A single slot gets a notice chosen by its status, 2 to 9 slots get a common notice, and
        // 10 or more get no notice.
        val envelopeText = remember(orderedKeys, orderedSize, groupedMoments, statusItems) {
            when {
                orderedSize == 1 -> {
                    val diaryOid = orderedKeys.first()
                    val status = statusItems.firstOrNull { it.diaryOid == diaryOid }
                    val momentCount = groupedMoments[diaryOid]?.size ?: 0
                    // Active moments are counted first. The status's echoCount is used only when
                    // there are none.
                    val echoCount = if (momentCount > 0) momentCount else (status?.echoCount ?: 0)
                    when (status?.status) {
                        "searching", "reviewing" -> "正在寻找同频中，请稍候..."
                        "rejected" -> "哎呀，好像审核没有成功\n请确认下"
                        else -> "为你找到了 ${echoCount} 条同频，请查收"
                    }
                }
                orderedSize in 2..9 -> "以下是为你找到的同频，请查收"
                else -> null
            }
        }
        if (rows.isNotEmpty()) {
            // A saved position from EnvelopeScrollSession is restored. Its index is clamped
            // because the number of rows may have dropped since it was saved.
            val hasSavedPosition = EnvelopeScrollSession.hasSavedPosition()
            val targetFirstIndex = if (hasSavedPosition) {
                EnvelopeScrollSession.firstVisibleItemIndex.coerceIn(0, rows.lastIndex)
            } else rows.lastIndex
            // Without a saved position the list starts at the last row with an offset larger than
            // any content, which the list reduces to the furthest point it can scroll.
            val targetScrollOffset = if (hasSavedPosition) {
                EnvelopeScrollSession.firstVisibleItemScrollOffset
            } else Int.MAX_VALUE
            val listState = rememberLazyListState(initialFirstVisibleItemIndex = targetFirstIndex, initialFirstVisibleItemScrollOffset = targetScrollOffset)
            // Keyed on the list state and the flag, so the extra scroll to the bottom runs once
            // after the list state is created.
            LaunchedEffect(listState, hasSavedPosition) {
                // Without a saved position the stack stays pinned to its bottom edge.
                if (!hasSavedPosition) {
                    listState.scrollToItem(listState.firstVisibleItemIndex, Int.MAX_VALUE)
                }
            }
            // The vertical content padding includes the fade height, so the first and last rows
            // can scroll out of the faded band. spacedBy with CenterVertically centres the rows
            // when they do not fill the height.
            LazyColumn(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(contentPadding)
                    .onGloballyPositioned { coords ->
                        val topLeft = coords.positionOnScreen()
                        // The viewport in screen coordinates, handed to every row through
                        // guideViewportBoundsDelegate.
                        guideViewportBounds = Rect(
                            left = topLeft.x,
                            top = topLeft.y,
                            right = topLeft.x + coords.size.width,
                            bottom = topLeft.y + coords.size.height,
                        )
                    }
                    .verticalFadingEdges(edgeHeight = fadeEdgeHeight),
                state = listState,
                contentPadding = PaddingValues(start = 18.dp, top = 4.dp + fadeEdgeHeight, end = 18.dp, bottom = 4.dp + fadeEdgeHeight),
                verticalArrangement = Arrangement.spacedBy(rowSpacing, Alignment.CenterVertically),
            ) {
                // Each row's key is its oids joined by "|", so a row whose members change gets a
                // new key and fresh item state.
                itemsIndexed(
                    items = rows,
                    key = { _, rowKeys ->
                        rowKeys.joinToString(separator = "|")
                    },
                ) { rowIndex, rowKeys ->
                    ExpressEnvelopeStackItemContent(
                        itemIndex = rowIndex,
                        items = rows,
                        stackNoticeText = envelopeText,
                        horizontalSpacing = envelopeSpacing,
                        preferredColumns = orderedSize,
                        itemColumns = 3,
                        momentsByDiary = groupedMoments,
                        statusByDiary = statusByDiary,
                        listState = listState,
                        guideDiaryOid = guideDiaryOid,
                        onGuideBoundsChanged = onGuideBoundsChanged,
                        diaryRepository = diaryRepository,
                        onReEditRejectedDiary = onReEditRejectedDiary,
                        scope = scope,
                        context = context,
                        sourceView = sourceView,
                        detailLauncher = detailLauncher,
                        clearingStateDelegate = clearingStateHolder,
                        activeOpenRequestDelegate = activeOpenRequestHolder,
                        guideViewportBoundsDelegate = guideViewportBoundsHolder,
                    )
                }
            }
        }
        // Drawn after the list, so the overlay sits on top of it.
        if (clearingState != null) {
            EnvelopeClearOverlay(
                state = clearingState!!,
                origin = stackOrigin,
                onClear = {
                    diaryRepository.removeHomeStatusItem(it.diaryOid)
                    if (clearingState?.diaryOid == it.diaryOid) {
                        // Cleared only when the state still names this diary, so a clear started
                        // for another envelope in the meantime is not cut short.
                        clearingState = null
                    }
                },
            )
        }
    }
}

/** One envelope image of the stack icon, scaled, moved and turned around the centre. */
@Composable
private fun EnvelopeCard(
    resId: Int,
    scale: Float,
    moveX: Dp,
    moveY: Dp,
    rotate: Float,
) {
    // The offset is applied before the graphics layer, so the image is moved first and then scaled
    // and turned about its own centre.
    Image(
        painter = painterResource(resId),
        contentDescription = null,
        modifier = Modifier
            .fillMaxSize()
            .offset(x = moveX, y = moveY)
            .graphicsLayer {
                scaleX = scale
                scaleY = scale
                rotationZ = rotate
            },
        contentScale = ContentScale.Fit,
    )
}

/** The text of the user's own diary that this envelope's moments matched. */
private suspend fun DiaryRepository.envelopeMatchContent(diaryOid: String): Result<String> = runCatching {
    // A missing diary becomes a failed Result through runCatching instead of an exception reaching
    // the caller.
    getDiaryByOid(diaryOid)?.content ?: error("diary $diaryOid is not stored")
}

/** Only a real match of the user's own diary carries the first-run guide; pulled and promotional cards never do. */
private fun Moment.isFirstRunGuideTarget(): Boolean = !isPromotional && diary_oid != "PULL"

/**
 * Reports the card's on-screen bounds to [onTargetBounds] while it is the first-run target, and
 * null while it lies outside [viewport] (scrolled away behind the faded edges).
 */
private fun firstRunTargetBounds(
    modifier: Modifier,
    isFirstRunTarget: Boolean,
    viewport: Rect?,
    onTargetBounds: ((Rect?) -> Unit)?,
): Modifier {
    // A card that is not the target gets the modifier back unchanged and adds no positioning
    // callback.
    if (!isFirstRunTarget || onTargetBounds == null) return modifier
    return modifier.onGloballyPositioned { coords ->
        val position = coords.positionOnScreen()
        val bounds = Rect(position.x, position.y, position.x + coords.size.width, position.y + coords.size.height)
        // Bounds that overlap the viewport are reported, as are any bounds while no viewport is
        // known yet. All other placements report null.
        onTargetBounds(bounds.takeIf { viewport == null || it.overlaps(viewport) })
    }
}
