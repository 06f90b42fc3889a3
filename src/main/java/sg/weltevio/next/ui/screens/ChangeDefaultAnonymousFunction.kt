/*
 * Exposes the view model's changeDefaultAnonymous as a plain Boolean callback.
 */
package sg.weltevio.next.ui.screens

import sg.weltevio.next.ui.viewmodel.NextStepViewModel

internal fun changeDefaultAnonymousFunction(model: NextStepViewModel): (Boolean) -> Unit =
    model::changeDefaultAnonymous
