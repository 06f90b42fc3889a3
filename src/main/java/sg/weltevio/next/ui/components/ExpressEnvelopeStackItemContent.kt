/*
 * Renders one row of a lazy list of envelope cards. It takes the diary ids at itemIndex, shows an
 * optional notice above the first row only, and then lays the cards out in a weighted Row so that
 * rows with fewer cards still line up with full ones. Each card gets its moments and status from
 * the two maps. A card is marked disabled while a clear for its diary is pending, and every card
 * in the row is blocked while the list scrolls or while any open request is active. The three
 * MutableState arguments are shared with the caller: this code reads all three and passes
 * activeOpenRequestDelegate on to each open handler.
 */
package sg.weltevio.next.ui.components

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import sg.weltevio.next.data.repository.DiaryRepository
import sg.weltevio.next.domain.model.Moment
import sg.weltevio.next.domain.model.MomentStatusItem

/**
 * Rows are keyed by itemIndex into items, so itemIndex must be a valid index or the lookup below
 * throws.
 */
@Composable
internal fun LazyItemScope.ExpressEnvelopeStackItemContent(
    itemIndex: Int,
    items: List<List<String>>,
    stackNoticeText: String?,
    horizontalSpacing: Dp,
    preferredColumns: Int,
    itemColumns: Int,
    momentsByDiary: Map<String, List<Moment>>,
    statusByDiary: Map<String, MomentStatusItem>,
    listState: LazyListState,
    guideDiaryOid: String?,
    onGuideBoundsChanged: ((Rect?) -> Unit)?,
    diaryRepository: DiaryRepository,
    onReEditRejectedDiary: (String, String) -> Unit,
    scope: CoroutineScope,
    context: Context,
    sourceView: android.view.View,
    detailLauncher: androidx.activity.compose.ManagedActivityResultLauncher<Intent, androidx.activity.result.ActivityResult>,
    clearingStateDelegate: MutableState<EnvelopeClearState?>,
    activeOpenRequestDelegate: MutableState<Pair<String, EnvelopeOpenRequest>?>,
    guideViewportBoundsDelegate: MutableState<Rect?>
) {
    val row = items[itemIndex]
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The notice is tied to the first row, so it scrolls away with the top of the stack and
        // appears only when stackNoticeText is not null.
        if (itemIndex == 0) {
            stackNoticeText?.let { centralText ->
                EnvelopeStackNotice(centralText)
                Spacer(modifier = Modifier.height(14.dp))
            }
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(horizontalSpacing),
            verticalAlignment = Alignment.Top
        ) {
            // A lone card is centred between two equal spacers instead of taking a column slot.
            if (row.size == 1) {
                // When preferredColumns is 1, the card takes 1.5 column weights, otherwise 1. For
                // example, itemColumns 2 with preferredColumns 1 gives spacers of (2 - 1.5) / 2 =
                // 0.25 each, and itemColumns 3 with preferredColumns 3 gives spacers of 1 each.
                val usedColumns = if (preferredColumns == 1) 1.5f else 1f
                val cardWeight = usedColumns
                val leadingSpacerWeight = (itemColumns - usedColumns) / 2f
                val targetDiaryOid = row.first()
                val targetMoments = momentsByDiary[targetDiaryOid].orEmpty()
                // Modifier.weight rejects values that are not positive, so itemColumns must be
                // greater than usedColumns for this spacer.
                Spacer(modifier = Modifier.weight(leadingSpacerWeight))
                // Keying by diary id keeps each card's remembered state with its diary when the
                // row's contents shift.
                key(targetDiaryOid) {
                    // Only the card whose id equals guideDiaryOid reports its bounds. All cards
                    // receive the same guide viewport bounds.
                    EnvelopeGroupCard(
                        diaryOid = targetDiaryOid,
                        moments = targetMoments,
                        item = statusByDiary[targetDiaryOid],
                        repository = diaryRepository,
                        isDisabled = clearingStateDelegate.value?.diaryOid == targetDiaryOid,
                        isEnabled = !listState.isScrollInProgress && activeOpenRequestDelegate.value == null,
                        targetBounds = guideViewportBoundsDelegate.value,
                        onMatch = onReEditRejectedDiary,
                        onOpenRequest = remember(scope, diaryRepository, context, sourceView, detailLauncher, targetDiaryOid) {
                            // The handler is rebuilt only when one of the remember keys changes,
                            // so recomposition keeps the same instance for a diary.
                            EnvelopeOpenHandler1(targetDiaryOid, scope, context, sourceView, diaryRepository, activeOpenRequestDelegate, detailLauncher)
                        },
                        onTargetBounds = if (targetDiaryOid == guideDiaryOid) onGuideBoundsChanged else null,
                        modifier = Modifier
                            .weight(cardWeight)
                            .aspectRatio(1.58f)
                    )
                }
                Spacer(modifier = Modifier.weight(leadingSpacerWeight))
            } else if (row.size == 2 && preferredColumns == 2) {
                // When a two-card row is wanted, each card is widened to 1.2 weights and the
                // remainder is split evenly. For example, itemColumns 3 gives a total of 2.4 and
                // spacers of 0.3 on each side. itemColumns must exceed 2.4 for the spacers to be
                // valid.
                val cardWidthWeight = 1.2f
                val totalWeight = cardWidthWeight * row.size
                val leadingSpacerWeight = (itemColumns - totalWeight) / 2f
                Spacer(modifier = Modifier.weight(leadingSpacerWeight))
                // Cards are emitted in row order between the two spacers.
                row.forEach { diaryOid ->
                    val moments = momentsByDiary[diaryOid].orEmpty()
                    // Same per-diary keying as in the single-card case, so card state follows its
                    // diary id.
                    key(diaryOid) {
                        EnvelopeGroupCard(
                            diaryOid = diaryOid,
                            moments = moments,
                            item = statusByDiary[diaryOid],
                            repository = diaryRepository,
                            isDisabled = clearingStateDelegate.value?.diaryOid == diaryOid,
                            isEnabled = !listState.isScrollInProgress && activeOpenRequestDelegate.value == null,
                            targetBounds = guideViewportBoundsDelegate.value,
                            onMatch = onReEditRejectedDiary,
                            onOpenRequest = remember(scope, diaryRepository, context, sourceView, detailLauncher, diaryOid) {
                                // Remembered per diary id, so each card keeps its own open handler
                                // across recompositions.
                                EnvelopeOpenHandler2(diaryOid, scope, context, sourceView, diaryRepository, activeOpenRequestDelegate, detailLauncher)
                            },
                            onTargetBounds = if (diaryOid == guideDiaryOid) onGuideBoundsChanged else null,
                            modifier = Modifier
                                .weight(cardWidthWeight)
                                .aspectRatio(1.58f)
                        )
                    }
                }
                Spacer(modifier = Modifier.weight(leadingSpacerWeight))
            } else {
                // In the general case each card and each empty slot weighs 1. The empty slots come
                // first, so a short row is pushed toward the end of the Row.
                val cardWidthWeight = 1f
                val cardCount = row.size
                // For example, itemColumns 3 with two ids gives one leading spacer and then two
                // cards. A full row gives zero spacers, and a negative count makes repeat run zero
                // times.
                val trailingSlots = itemColumns - cardCount
                repeat(trailingSlots) {
                    Spacer(modifier = Modifier.weight(cardWidthWeight))
                }
                // Cards follow the leading spacers in row order.
                row.forEach { diaryOid ->
                    val moments = momentsByDiary[diaryOid].orEmpty()
                    key(diaryOid) {
                        EnvelopeGroupCard(
                            diaryOid = diaryOid,
                            moments = moments,
                            item = statusByDiary[diaryOid],
                            repository = diaryRepository,
                            isDisabled = clearingStateDelegate.value?.diaryOid == diaryOid,
                            isEnabled = !listState.isScrollInProgress && activeOpenRequestDelegate.value == null,
                            targetBounds = guideViewportBoundsDelegate.value,
                            onMatch = onReEditRejectedDiary,
                            onOpenRequest = remember(scope, diaryRepository, context, sourceView, detailLauncher, diaryOid) {
                                // Built the same way as the other handlers, with remember keyed on
                                // the diary id and the shared dependencies.
                                EnvelopeOpenHandler3(diaryOid, scope, context, sourceView, diaryRepository, activeOpenRequestDelegate, detailLauncher)
                            },
                            onTargetBounds = if (diaryOid == guideDiaryOid) onGuideBoundsChanged else null,
                            modifier = Modifier
                                .weight(cardWidthWeight)
                                .aspectRatio(1.58f)
                        )
                    }
                }
            }
        }
    }
}
