/*
 * Function object that asks the view model to refresh the detail when invoked.
 */
package sg.weltevio.next.ui.screens

import sg.weltevio.next.ui.viewmodel.NextStepViewModel

internal class RefreshDetail(
    private val model: NextStepViewModel,
) : () -> Unit {
    override fun invoke() {
        model.refreshDetail()
    }
}
