/*
 * Renders each pager page as either the refill page or a moment detail page, choosing by whether
 * detailMoments holds an entry at that page index. The class carries shared Compose state from its
 * caller, such as the like maps, refill and quota dialog state, the liked-oid set and the ad-touch
 * flag, which its callbacks write and the caller reads. A like reported by MomentDetailPage goes
 * through likeChanged into onLikeChanged, which updates likedMomentOids and then forwards it to
 * onLikeUpdated. The refill callback is built by momentRefillAction from the same list, pager and
 * state holders.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.foundation.pager.PagerScope
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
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
    private val quotaDialogState: MutableState<MomentRefillQuotaDialogState?>,
    private val likedMomentOids: MutableState<Set<String>>,
    private val feedAdTouchActive: MutableState<Boolean>
) {

    /**
     * Reading detailMoments.value subscribes this page to replacements of the list, so a page
     * index that showed the refill page shows a moment once the list grows past it.
     */
    @Composable
    fun PagerScope.Content(page: Int) {
        // getOrNull gives null for any index at or past the list size, so with 5 moments pages 0
        // to 4 show moments and page 5 takes the refill branch.
        val moment = detailMoments.value.getOrNull(page)
        if (moment == null) {
            // Each branch has its own group, so remembered callbacks of the refill page and the
            // moment page never share slots when a page switches between them.
            key("refill") {
                // The action is rebuilt only when one of the listed inputs changes, so the refill
                // page keeps one callback instance across recompositions.
                val onRefill = remember(detailMoments, onRefillActiveChanged, scope, diaryRepository, onMomentsAppended, pagerState) {
                    momentRefillAction(
                        onRefillActiveChanged = onRefillActiveChanged,
                        scope = scope,
                        refillState = refillState,
                        detailMoments = detailMoments,
                        diaryRepository = diaryRepository,
                        onMomentsAppended = onMomentsAppended,
                        pagerState = pagerState,
                        quotaDialogState = quotaDialogState
                    )
                }
                MomentRefillPage(
                    state = refillState.value,
                    isDark = isAppDark,
                    onRefill = onRefill,
                    onDismiss = onDismiss
                )
            }
        } else {
            key("moment") {
                // Optimistic value: a local override in likedStates wins, and the moment's own
                // flag is the fallback.
                val isLiked = likedStates[moment.oid] ?: moment.isLiked
                // Kept in a separate map from isLiked, so the shown like state and the confirmed
                // one can differ for the same moment.
                val actualIsLiked = confirmedLikedStates[moment.oid] ?: moment.isLiked
                // Only the pager's currentPage counts as visible, and neighbouring pages composed
                // during a swipe get false.
                val isVisible = page == pagerState.currentPage
                // Keyed on moment so that the lambda writes under the oid of the moment now on
                // this page, not a previous one.
                val onLikeStateChanged: (Boolean) -> Unit = remember(moment) {
                    { liked -> likedStates[moment.oid] = liked }
                }
                // Wraps onLikeChanged so that every like reported by the page also updates
                // likedMomentOids before it reaches the caller's onLikeUpdated.
                val likeChanged: (Moment, Boolean) -> Unit = remember(detailMoments, onLikeUpdated) {
                    { likedMoment, liked ->
                        onLikeChanged(
                            likedMomentOids = likedMomentOids,
                            onLikeUpdated = onLikeUpdated,
                            detailMoments = detailMoments,
                            likedMoment = likedMoment,
                            liked = liked
                        )
                    }
                }
                // Has no keys because it only writes the feedAdTouchActive holder, which is fixed
                // for this instance.
                val onFeedAdTouchActiveChange: (Boolean) -> Unit = remember {
                    { active -> feedAdTouchActive.value = active }
                }
                // Keyed on moment for the same reason as onLikeStateChanged, but writes the
                // confirmed map instead.
                val onActualLikeStateChanged: (Boolean) -> Unit = remember(moment) {
                    { liked -> confirmedLikedStates[moment.oid] = liked }
                }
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
                    onActualIsLikedChange = onActualLikeStateChanged
                )
            }
        }
    }

    /**
     * Set plus and minus add or remove an oid at most once, so repeated likes or unlikes of one
     * moment leave likedMomentOids as it was but are still forwarded.
     */
    private fun onLikeChanged(
        likedMomentOids: MutableState<Set<String>>,
        onLikeUpdated: (Moment, Boolean) -> Unit,
        detailMoments: MutableState<List<Moment>>,
        likedMoment: Moment,
        liked: Boolean
    ) {
        // Assigns a new set instead of mutating the old one, so the state holder's readers see the
        // change.
        likedMomentOids.value =
            if (liked) {
                likedMomentOids.value + likedMoment.oid
            } else {
                likedMomentOids.value - likedMoment.oid
            }
        if (liked) {
            // Only a like reaches OnboardingTour, never an unlike, passing the current count of
            // loaded moments and the moment's matched_diary_oid.
            OnboardingTour.lit(detailMoments.value.size, likedMoment.matched_diary_oid)
        }
        // The caller is told about both likes and unlikes, after the local set has been updated.
        onLikeUpdated(likedMoment, liked)
    }
}
