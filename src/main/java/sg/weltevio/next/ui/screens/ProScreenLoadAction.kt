/*
 * Exposes CommerceViewModel.load as a no-argument function value for callbacks.
 */
package sg.weltevio.next.ui.screens

import sg.weltevio.next.ui.viewmodel.CommerceViewModel

internal class ProScreenLoadAction(
    private val viewModel: CommerceViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.load()
    }
}
