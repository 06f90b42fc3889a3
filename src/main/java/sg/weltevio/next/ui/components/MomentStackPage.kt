/*
 * Composes one page of a moment pager by looking up the moments grouped under that page's diary
 * key and shrinking and fading the page by its distance from the scroll position. It hands a
 * MomentGroupStack click callbacks that report a signal, warm up ads and write the chosen moment
 * or diary into the shared MutableState holders the caller observes to open detail views. Bounds
 * reporting and the guide overlay are tied to guideDiaryOid and to the settled current page.
 */
package sg.weltevio.next.ui.components

import android.content.Context
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.util.lerp
import kotlin.math.abs
import kotlin.ranges.coerceIn
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import sg.weltevio.next.ads.EchoExitInterstitialAdGate
import sg.weltevio.next.ads.InterstitialAdGate
import sg.weltevio.next.ads.PangleEchoExitInterstitialAdController
import sg.weltevio.next.ads.PangleInterstitialAdController
import sg.weltevio.next.data.repository.ChatRepository
import sg.weltevio.next.data.repository.DiaryRepository
import sg.weltevio.next.domain.model.Diary
import sg.weltevio.next.domain.model.Moment
import sg.weltevio.next.pull.PullSignals

class MomentStackPage(
    private val orderedKeys: List<String>,
    private val groupedMoments: Map<String, List<Moment>>,
    private val pagerState: PagerState,
    private val diaryRepository: DiaryRepository,
    private val chatRepository: ChatRepository,
    private val context: Context,
    private val scope: CoroutineScope,
    private val onNavigateToUserProfile: (String) -> Unit,
    private val guideDiaryOid: String,
    private val onGuideBoundsChanged: (Rect) -> Unit,
    private val selectedDetailMoments: MutableState<List<Moment>>,
    private val selectedMomentForDetail: MutableState<Moment?>,
    private val selectedMyDiaryForDetail: MutableState<Diary?>,
    private val guideViewportBounds: MutableState<Rect?>,
) {
    @Composable
    fun PagerScope.Content(page: Int) {
        // page must be a valid index into orderedKeys or this throws; a key with no group gives an
        // empty moment list instead of null.
        val diaryOid = orderedKeys[page]
        val momentsForPage = groupedMoments[diaryOid].orEmpty()
        val currentPage = pagerState.currentPage
        // The block reads pagerState inside the graphics layer, so scrolling updates scale and
        // alpha without recomposing this page; it is rebuilt only when pagerState or page changes.
        val layerBlock = remember<GraphicsLayerScope.() -> Unit>(pagerState, page) {
            {
                // Signed distance in pages: currentPage 2, offset 0.25 and page 3 give -0.75, so
                // pageOffset is 0.75, scale 0.8875 and alpha 0.625.
                val walkDistance = pagerState.currentPage - page + pagerState.currentPageOffsetFraction
                // Clamping keeps pages more than one step away at the minimum 0.85 scale and 0.5
                // alpha.
                val pageOffset = abs(walkDistance).coerceIn(0f, 1f)
                val scale = lerp(0.85f, 1f, 1f - pageOffset)
                scaleX = scale
                scaleY = scale
                alpha = lerp(0.5f, 1f, 1f - pageOffset)
            }
        }

        Box(modifier = Modifier
            .fillMaxSize()
            .graphicsLayer(layerBlock)) {
            // Keyed on momentsForPage so the callback captures this page's current list, which
            // becomes the detail list on click.
            val onMomentClick = androidx.compose.runtime.remember(
                context,
                scope,
                diaryRepository,
                momentsForPage,
            ) {
                callback@{ moment: Moment ->
                    PullSignals.report(context, moment, "expand")
                    // The ad preload is launched and not awaited, so the detail state below is set
                    // at once.
                    scope.launch {
                        diaryRepository.preloadMomentFeedAds(
                            listOf(moment),
                            2000,
                        )
                    }
                    val suppressPullInterstitialForTestDevice = shouldSuppressPullAds(context)
                    // Each click considers only one interstitial: the pull one when diary_oid is
                    // "PULL", the echo-exit one otherwise, each behind its own gate and the same
                    // test-device suppression flag.
                    if (
                        moment.diary_oid == "PULL" &&
                        InterstitialAdGate.canShow(suppressPullInterstitialForTestDevice)
                    ) {
                        PangleInterstitialAdController.preload(context, suppressPullInterstitialForTestDevice)
                    }
                    if (moment.diary_oid != "PULL" &&
                        EchoExitInterstitialAdGate.shouldPreload(suppressPullInterstitialForTestDevice)
                    ) {
                        PangleEchoExitInterstitialAdController.preload(
                            context,
                            suppressPullInterstitialForTestDevice,
                        )
                    }
                    // The list is written before the moment; a non-null selectedMomentForDetail
                    // also hides this page's guide overlay.
                    selectedDetailMoments.value = momentsForPage
                    selectedMomentForDetail.value = moment
                    return@callback
                }
            }
            // Keyed on diaryOid so the lookup always targets this page's diary.
            val onOpenMyDiary = androidx.compose.runtime.remember(
                scope,
                diaryRepository,
                diaryOid,
            ) {
                callback@{
                    // The lookup runs asynchronously; when no diary matches the oid,
                    // selectedMyDiaryForDetail is left unchanged.
                    scope.launch {
                        diaryRepository.getDiaryByOid(diaryOid)?.let { diary ->
                            selectedMyDiaryForDetail.value = diary
                            return@launch
                        }
                    }
                    return@callback
                }
            }
            MomentGroupStack(
                diaryOid = diaryOid,
                moments = momentsForPage,
                diaryRepository = diaryRepository,
                chatRepository = chatRepository,
                onMomentClick = onMomentClick,
                onOpenMyDiary = onOpenMyDiary,
                onNavigateToUserProfile = onNavigateToUserProfile,
                onEntryBoundsChanged = if (diaryOid == guideDiaryOid) {
                    onGuideBoundsChanged
                } else {
                    null
                },
                showGuideOverlay = currentPage == page &&
                    !pagerState.isScrollInProgress &&
                    selectedMomentForDetail.value == null,
                guideBounds = guideViewportBounds.value,
            )
        }
    }
}
