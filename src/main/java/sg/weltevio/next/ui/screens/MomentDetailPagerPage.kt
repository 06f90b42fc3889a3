package sg.weltevio.next.ui.screens

import androidx.compose.foundation.pager.PagerScope
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import kotlinx.coroutines.CoroutineScope
import sg.weltevio.next.data.repository.ChatRepository
import sg.weltevio.next.data.repository.DiaryRepository
import sg.weltevio.next.data.repository.StickerRepository
import sg.weltevio.next.domain.model.Moment
import sg.weltevio.next.ui.screens.onboarding.OnboardingTour

// Content of one page of the moment detail pager: the refill page past the last loaded moment,
// otherwise the moment at that page.
internal class MomentDetailPagerPage(
    private val isAppDark: Boolean,
    private val detailMoments: MutableState<List<Moment>>,
    private val onRefillActiveChanged: (Boolean) -> Unit,
    private val scope: CoroutineScope,
    private val diaryRepository: DiaryRepository,
    private val onMomentsAppended: (List<Moment>) -> Unit,
    private val pagerState: PagerState,
    private val onDismiss: () -> Unit,
    private val likedStates: SnapshotStateMap<String, Boolean>,
    private val confirmedLikedStates: SnapshotStateMap<String, Boolean>,
    private val chatRepository: ChatRepository,
    private val stickerRepository: StickerRepository,
    private val onLikeUpdated: (Moment, Boolean) -> Unit,
    private val onNavigateToUserProfile: (String) -> Unit,
    private val showInteraction: Boolean,
    private val asDialog: Boolean,
    private val refillState: MutableState<MomentRefillUiState>,
    private val quotaDialogState: MutableState<MomentRefillQuotaDialogState>,
    private val likedMomentOids: MutableState<Set<String>>,
    private val feedAdTouchActive: MutableState<Boolean>
) : Function4<PagerScope, Int, Composer, Int, Unit> {

    /**
     * Pager content for one page, run for every page the pager composes.
     */
    override fun invoke(pagerScope: PagerScope, page: Int, composer: Composer, changed: Int) {
    sourceInformation(composer, "C:MomentDetailScreen.kt#31ctji")
    // Start and end are both gated on isTraceInProgress, so each start pairs with exactly one end.
    if (isTraceInProgress()) {
        traceEventStart(
            1370237539,
            changed,
            -1,
            "sg.weltevio.next.ui.screens.MomentDetailScreen.DetailSurface.<anonymous>.<anonymous>.<anonymous> (MomentDetailScreen.kt:348)"
        )
    }
    // A page at or past the end of the loaded list gives null here, so that page shows the refill
    // page instead of a moment; with an empty list page 0 is the refill page.
    val moment = detailMoments.value.getOrNull(page)
    if (moment == null) {
        // Each branch opens its own group, so remembered callbacks of the refill page and the
        // moment page never share slots when a page switches between them.
        composer.startReplaceGroup(1473930904)
        sourceInformation(composer, "353@16141L15,350@15987L246")
        val refillPageState = refillState.value
        val isDark = isAppDark
        composer.startReplaceGroup(-90995693)
        sourceInformation(composer, "CC(remember):MomentDetailScreen.kt#9igjgp")
        // The refill callback is rebuilt only when one of these inputs changes; otherwise the
        // stored lambda is reused, keeping the same instance across recompositions.
        val refillKeysChanged = composer.changed(detailMoments) or
                composer.changed(onRefillActiveChanged) or
                composer.changedInstance(scope) or
                composer.changedInstance(diaryRepository) or
                composer.changed(onMomentsAppended) or
                composer.changed(pagerState)
        val rememberedRefill = composer.rememberedValue()
        // Composer.Empty means no value is stored yet, as on the first composition of this page.
        val onRefill = if (refillKeysChanged || rememberedRefill == Composer.Companion.Empty) {
            val refill: () -> Unit = {
                refillAction(
                    scope = scope,
                    refillState = refillState,
                    detailMoments = detailMoments,
                    onRefillActiveChanged = onRefillActiveChanged,
                    diaryRepository = diaryRepository,
                    onMomentsAppended = onMomentsAppended,
                    pagerState = pagerState,
                    quotaDialogState = quotaDialogState
                )
            }
            composer.updateRememberedValue(refill)
            refill
        } else {
            rememberedRefill as () -> Unit
        }
        composer.endReplaceGroup()
        MomentRefillPage(
            state = refillPageState,
            isDark = isDark,
            onRefill = onRefill,
            onDismiss = onDismiss,
            composer = composer,
            changed = 0x0
        )
        composer.endReplaceGroup()
    } else {
        composer.startReplaceGroup(1474270106)
        sourceInformation(
            composer,
            "360@16485L36,367@17019L469,378@17823L26,362@16686L45,357@16287L1588"
        )
        // Local like state wins over the moment's own flag: isLiked follows the user's toggle,
        // actualIsLiked the confirmed value, and both fall back to moment.isLiked for oids missing
        // from the maps.
        val isLiked = likedStates[moment.oid] ?: moment.isLiked
        val actualIsLiked = confirmedLikedStates[moment.oid] ?: moment.isLiked
        // Only the pager's current page counts as visible; other composed pages get false.
        val isVisible = page == pagerState.currentPage
        composer.startReplaceGroup(-90984664)
        sourceInformation(composer, "CC(remember):MomentDetailScreen.kt#9igjgp")
        // Keyed on the moment instance, so a different moment at this page gets a lambda that
        // writes under its own oid.
        val changedInstance = composer.changedInstance(moment)
        val rememberedLikeStateChanged = composer.rememberedValue()
        val onLikeStateChanged = if (changedInstance || rememberedLikeStateChanged == Composer.Companion.Empty) {
            val onLikeStateChanged: (Boolean) -> Unit = { liked ->
                likedStates[moment.oid] = liked
                Unit
            }
            composer.updateRememberedValue(onLikeStateChanged)
            onLikeStateChanged
        } else {
            rememberedLikeStateChanged as (Boolean) -> Unit
        }
        composer.endReplaceGroup()
        val onDismiss = onDismiss
        val diaryRepository = diaryRepository
        val chatRepository = chatRepository
        val stickerRepository = stickerRepository
        composer.startReplaceGroup(-90967143)
        sourceInformation(composer, "CC(remember):MomentDetailScreen.kt#9igjgp")
        // Rebuilt when the moment list state or the outer like callback changes.
        val likeKeysChanged = composer.changed(detailMoments) or composer.changed(onLikeUpdated)
        val rememberedLikeChanged = composer.rememberedValue()
        val likeChanged =
            if (likeKeysChanged || rememberedLikeChanged == Composer.Companion.Empty) {
                val onLiked: (Moment, Boolean) -> Unit = { likedMoment, liked ->
                    onLikeChanged(
                        likedMomentOids = likedMomentOids,
                        onLikeUpdated = onLikeUpdated,
                        detailMoments = detailMoments,
                        likedMoment = likedMoment,
                        liked = liked
                    )
                }
                composer.updateRememberedValue(onLiked)
                onLiked
            } else {
                rememberedLikeChanged as (Moment, Boolean) -> Unit
            }
        composer.endReplaceGroup()
        val onNavigateToUserProfile = onNavigateToUserProfile
        val showInteraction = showInteraction
        val asDialog = asDialog
        composer.startReplaceGroup(-90941858)
        sourceInformation(composer, "CC(remember):MomentDetailScreen.kt#9igjgp")
        // No keys, so this lambda is created once for this group and reused afterwards.
        val rememberedFeedAdTouchActiveChange = composer.rememberedValue()
        val onFeedAdTouchActiveChange =
            if (rememberedFeedAdTouchActiveChange == Composer.Companion.Empty) {
                val changedState: (Boolean) -> Unit = { active ->
                    feedAdTouchActive.value = active
                }
                composer.updateRememberedValue(changedState)
                changedState
            } else {
                rememberedFeedAdTouchActiveChange as (Boolean) -> Unit
            }
        composer.endReplaceGroup()
        composer.startReplaceGroup(-90978223)
        sourceInformation(composer, "CC(remember):MomentDetailScreen.kt#9igjgp")
        // Same keying as the pending-like callback, but this one writes the confirmed map.
        val changedInstance1 = composer.changedInstance(moment)
        val rememberedActualLikeStateChanged = composer.rememberedValue()
        val onActualLikeStateChanged =
            if (changedInstance1 || rememberedActualLikeStateChanged == Composer.Companion.Empty) {
                val onActualLikeStateChanged: (Boolean) -> Unit = { liked ->
                    confirmedLikedStates[moment.oid] = liked
                    Unit
                }
                composer.updateRememberedValue(onActualLikeStateChanged)
                onActualLikeStateChanged
            } else {
                rememberedActualLikeStateChanged as (Boolean) -> Unit
            }
        composer.endReplaceGroup()
        MomentDetailPage(
            moment = moment,
            isLiked = isLiked,
            onIsLikedChange = onLikeStateChanged,
            onDismiss = onDismiss,
            diaryRepository = diaryRepository,
            chatRepository = chatRepository,
            stickerRepository = stickerRepository,
            onLikeUpdated = likeChanged,
            onNavigateToUserProfile = onNavigateToUserProfile,
            showInteraction = showInteraction,
            isVisible = isVisible,
            asDialog = asDialog,
            onFeedAdTouchActiveChange = onFeedAdTouchActiveChange,
            actualIsLiked = actualIsLiked,
            onActualIsLikedChange = onActualLikeStateChanged,
            composer = composer,
            changed = 0x0,
            changed1 = 0x180,
            default = 0x0
        )
        composer.endReplaceGroup()
    }
    if (isTraceInProgress()) {
        traceEventEnd()
    }
}

    private fun onLikeChanged(
        likedMomentOids: MutableState<Set<String>>,
        onLikeUpdated: (Moment, Boolean) -> Unit,
        detailMoments: MutableState<List<Moment>>,
        likedMoment: Moment,
        liked: Boolean
    ) {
        // Set plus and minus keep each oid at most once; unliking an oid not in the set leaves it
        // unchanged.
        likedMomentOids.value =
            if (liked) {
                likedMomentOids.value + likedMoment.oid
            } else {
                likedMomentOids.value - likedMoment.oid
            }
        // The onboarding tour is told only about likes, together with the current number of loaded
        // moments.
        if (liked) {
            OnboardingTour.lit(detailMoments.value.size, likedMoment.matched_diary_oid)
        }
        // The shared liked set is updated before the outer callback runs, so the callback already
        // sees this change.
        onLikeUpdated(likedMoment, liked)
    }
}
