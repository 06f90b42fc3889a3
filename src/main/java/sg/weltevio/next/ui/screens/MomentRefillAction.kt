/*
 * Builds a no-argument callback that calls requestRefill with the captured callbacks, scope, state
 * holders, repository and pager state. This lets a UI element trigger a refill without holding
 * those references itself. Creating the lambda runs nothing. Each invocation makes a fresh
 * requestRefill call with the same captured values.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import sg.weltevio.next.data.repository.DiaryRepository
import sg.weltevio.next.domain.model.Moment

internal fun momentRefillAction(
    onRefillActiveChanged: (Boolean) -> Unit,
    scope: CoroutineScope,
    refillState: MutableState<MomentRefillUiState>,
    detailMoments: MutableState<List<Moment>>,
    diaryRepository: DiaryRepository,
    onMomentsAppended: (List<Moment>) -> Unit,
    pagerState: PagerState,
    quotaDialogState: MutableState<MomentRefillQuotaDialogState?>
): () -> Unit = {
    requestRefill(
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
