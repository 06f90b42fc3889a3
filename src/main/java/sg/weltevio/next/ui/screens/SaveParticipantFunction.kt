/*
 * Exposes the view model's saveParticipant as a no-argument callback.
 */
package sg.weltevio.next.ui.screens

import sg.weltevio.next.ui.viewmodel.NextStepViewModel

internal fun saveParticipantFunction(model: NextStepViewModel): () -> Unit = model::saveParticipant
