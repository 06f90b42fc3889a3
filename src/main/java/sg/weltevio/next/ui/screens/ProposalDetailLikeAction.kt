/*
 * Wraps a like on one opinion as a no-argument callback, and each call forwards the stored opinion
 * to model.like.
 */
package sg.weltevio.next.ui.screens

import sg.weltevio.next.data.model.NextStepOpinion
import sg.weltevio.next.ui.viewmodel.NextStepViewModel

internal class ProposalDetailLikeAction(
    private val model: NextStepViewModel,
    private val opinion: NextStepOpinion,
) : Function0<Unit> {
    override fun invoke() {
        this.model.like(this.opinion)
    }
}
