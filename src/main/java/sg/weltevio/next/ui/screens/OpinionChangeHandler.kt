/*
 * Wraps the view model's changeOpinion as a (String) -> Unit callback, passing each edit through
 * unchanged.
 */
package sg.weltevio.next.ui.screens

import sg.weltevio.next.ui.viewmodel.NextStepViewModel

internal class OpinionChangeHandler(private val viewModel: NextStepViewModel) : (String) -> Unit {
    override fun invoke(opinion: String) = viewModel.changeOpinion(opinion)
}
