/*
 * Binds one candidate template to the shared template state, so that invoking it makes that
 * candidate the current selection.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.runtime.MutableState

import sg.weltevio.next.ui.components.XhsCoverTemplate

private class SelectTemplateAction(
    private val candidate: XhsCoverTemplate,
    private val templateState: MutableState<XhsCoverTemplate>,
) : () -> Unit {
    override fun invoke() {
        templateState.value = candidate
    }
}
