/*
 * A suspending callback that takes a CoroutineScope, and each call makes one request to the view
 * model for more opinions.
 */
package sg.weltevio.next.ui.screens

import kotlinx.coroutines.CoroutineScope
import sg.weltevio.next.ui.viewmodel.NextStepViewModel

internal class ProposalDetailLoadMoreEffect(
    private val model: NextStepViewModel,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        this.model.moreOpinions()
    }
}
