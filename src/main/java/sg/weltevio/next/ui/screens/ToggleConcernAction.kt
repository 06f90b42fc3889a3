/*
 * Wraps the view model's concern toggle as a no-argument callback, such as a click handler.
 */
package sg.weltevio.next.ui.screens

import sg.weltevio.next.ui.viewmodel.NextStepViewModel

internal class ToggleConcernAction(
    private val viewModel: NextStepViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.toggleConcern()
    }
}
