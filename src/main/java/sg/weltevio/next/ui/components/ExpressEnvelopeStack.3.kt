package sg.weltevio.next.ui.components

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.View
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.unit.Dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import sg.weltevio.next.NextApplication
import sg.weltevio.next.ads.EchoExitInterstitialAdGate
import sg.weltevio.next.ads.InterstitialAdGate
import sg.weltevio.next.ads.PangleEchoExitInterstitialAdController
import sg.weltevio.next.ads.PangleInterstitialAdController
import sg.weltevio.next.data.repository.DiaryRepository
import sg.weltevio.next.ui.screens.EnvelopeDetailActivity
import sg.weltevio.next.ui.screens.EnvelopeDetailSession
import sg.weltevio.next.ui.screens.onboarding.OnboardingTour

fun shouldSuppressPullAds(context: Context): Boolean {
    // Falls back to true, suppressing ads, when the application is not a NextApplication or it has
    // no user store.
    return (context.applicationContext as? NextApplication)?.userStore?.shouldSuppressAdsForMembership() ?: true
}

internal fun MutableState<EnvelopeClearState?>.readClearState(): EnvelopeClearState? = value

internal fun MutableState<Pair<String, EnvelopeOpenRequest>?>.readOpenRequest(): Pair<String, EnvelopeOpenRequest>? = value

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
    // Extras count only with RESULT_OK, so a cancelled detail never marks the envelope as read.
    val allRead = result.resultCode == Activity.RESULT_OK &&
        result.data?.getBooleanExtra("envelope_all_read", false) == true
    val isPullResult = result.resultCode == Activity.RESULT_OK &&
        result.data?.getBooleanExtra("envelope_is_pull", false) == true
    // Brief, colour and bounds come only from the pending request whose key equals the returned
    // oid. A mismatch leaves no clear state.
    val readEnvelope = historyOpen.readOpenRequest()
        ?.takeIf { it.first == diaryOid }
        ?.second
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
            loadReadMoments(readMomentOids, repository)
        }
    }
    if (isPullResult) {
        scope.launch {
            openPullDetail(context)
        }
    } else if (result.resultCode == Activity.RESULT_OK && diaryOid != null && !OnboardingTour.isActive()) {
        PangleEchoExitInterstitialAdController.onEchoDetailExited(
            shouldSuppressPullAds(context),
        )
    }
    OnboardingTour.detailClosed()
    // Cleared after every result so a later result cannot match a stale request.
    historyOpen.writeOpenRequest(null)
}

internal fun MutableState<Offset>.readOffset(): Offset = value

private fun MutableState<Offset>.writeOffset(value: Offset) {
    this.value = value
}

// Fades the top and bottom edges of the content to transparent.
private fun Modifier.verticalFadingEdges(edgeHeight: Dp): Modifier = graphicsLayer {
    // Offscreen compositing makes DstIn mask only this layer's content, not what is drawn beneath
    // it.
    compositingStrategy = CompositingStrategy.Offscreen
}.drawWithContent {
    drawContent()
    // Capped at half the height so the gradient stops stay ordered. For example, a 24px edge on a
    // 30px view becomes 15px, giving stops 0, 0.5, 0.5 and 1.
    val edgePx = edgeHeight.toPx().coerceAtMost(size.height / 2f)
    // Also covers a zero height, which would otherwise divide by zero below.
    if (edgePx <= 0f) return@drawWithContent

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
        loadDetailMoments(
            repository = repository,
            openRequest = request,
        )
    }
    val suppressPullAds = shouldSuppressPullAds(context)
    // Pull opens preload the pull interstitial. Other kinds preload the exit interstitial that
    // onDetailResult may show.
    if (kind == "PULL" && InterstitialAdGate.canShow(suppressPullAds)) {
        PangleInterstitialAdController.preload(
            context = context,
            suppressAds = suppressPullAds,
        )
    }
    if (kind != "PULL" && EchoExitInterstitialAdGate.shouldPreload(suppressPullAds)) {
        PangleEchoExitInterstitialAdController.preload(
            context = context,
            suppressAds = suppressPullAds,
        )
    }
    historyOpen.writeOpenRequest(kind to request)
    OnboardingTour.envelopeOpened(kind)
    val sourceBounds = request.sourceBounds
    // A width of 0 becomes 1 before layout. A 1000px view gives a 360 by about 228px envelope.
    val width = view.width.takeIf { it > 0 } ?: 1
    val envelopeWidth = width * 0.36f
    val envelopeHeight = envelopeWidth / 1.58f
    val location = IntArray(2)
    view.getLocationOnScreen(location)
    // Without source bounds the envelope starts centred on the view.
    val intent = EnvelopeDetailActivity.createIntent(
        context = context,
        session = EnvelopeDetailSession(
            diaryOid = kind,
            initialMoment = request.initialMoment,
            moments = request.moments,
            brief = request.brief,
            colorArgb = request.color.toArgb(),
            totalMomentCount = request.moments.size,
            sourceLeftPx = sourceBounds?.left ?: (location[0] + (view.width - envelopeWidth) / 2f),
            sourceTopPx = sourceBounds?.top ?: (location[1] + (view.height - envelopeHeight) / 2f),
            sourceWidthPx = sourceBounds?.width ?: envelopeWidth,
            sourceHeightPx = sourceBounds?.height ?: envelopeHeight,
        ),
    )
    val launched = runCatching {
        detailLauncher.launch(intent)
        context.findComponentActivity()?.overridePendingTransition(0, 0)
    }
    // On a failed launch, the pending request is reset and the intent discarded, so nothing waits
    // for a result that will never arrive.
    if (launched.isFailure) {
        historyOpen.writeOpenRequest(null)
        EnvelopeDetailActivity.discardIntent(intent)
    }
}
