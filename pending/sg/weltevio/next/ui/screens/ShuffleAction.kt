/*
 * Wraps shuffleTemplate in a () -> Unit callback that binds the list of visible templates and the
 * template state it was built with.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.runtime.MutableState

import sg.weltevio.next.ui.components.XhsCoverTemplate

private class ShuffleAction(
    private val visibleTemplates: List<XhsCoverTemplate>,
    private val templateState: MutableState<XhsCoverTemplate>,
) : () -> Unit {
    override fun invoke() {
        shuffleTemplate(templates = visibleTemplates, state = templateState)
    }
}
