/*
 * Adapts the view model's anonymity setter into a plain (Boolean) -> Unit callback, forwarding
 * each value unchanged.
 */
package sg.weltevio.next.ui.screens

import sg.weltevio.next.ui.viewmodel.NextStepViewModel

internal class AnonymousChangeHandler(private val viewModel: NextStepViewModel) : (Boolean) -> Unit {
    override fun invoke(anonymous: Boolean) = viewModel.changeAnonymous(anonymous)
}
