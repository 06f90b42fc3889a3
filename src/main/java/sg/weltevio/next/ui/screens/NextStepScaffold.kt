/*
 * Lays out the next-step screen: a centered top bar with back and help buttons, the proposal list
 * while no detail is selected, and otherwise that proposal's detail with a stance bar beneath it.
 * Sheets and dialogs are drawn after the Scaffold, so they appear over it. Help and composer
 * visibility live in caller-owned MutableState that this function flips; concern and settings
 * visibility are read from the view model's state.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.ui.Modifier
import sg.weltevio.next.ui.viewmodel.NextStepUiState
import sg.weltevio.next.ui.viewmodel.NextStepViewModel

@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun NextStepScaffold(
    helpOpen: MutableState<Boolean>,
    onFeedback: () -> Unit,
    state: NextStepUiState,
    model: NextStepViewModel,
    composerOpen: MutableState<Boolean>,
    onDismiss: () -> Unit,
    snackbar: SnackbarHostState,
    onBeta: (String) -> Unit,
    betaReturning: Boolean,
) {
    Scaffold(
        topBar = { CenterAlignedTopAppBar(
            title = { nextStepTitle() },
            navigationIcon = { BackButton(state, model, onDismiss) },
            actions = { HelpButton(helpOpen) },
        ) },
        bottomBar = {
            val proposal = state.proposal
            if (state.detailOid != null && proposal != null) StanceBar(state, proposal, model)
        },
        snackbarHost = { SnackbarHost(snackbar) },
    ) { padding ->
        if (state.detailOid == null) {
            // With no detail selected, the list takes the Scaffold padding so it clears the top
            // bar.
            ProposalList(state, model, Modifier.padding(padding))
        } else {
            // Keyed by proposal so the detail's state starts fresh for each one
            key(state.detailOid) {
                // The opinion callback only sets composerOpen; the composer itself is drawn
                // further down.
                ProposalDetail(state, model, onBeta, betaReturning, { composerOpen.value = true }, Modifier.padding(padding))
            }
        }
    }
    // Both help callbacks hide the sheet first; the feedback one then runs onFeedback.
    if (helpOpen.value) HelpSheet({ helpOpen.value = false }, { helpOpen.value = false; onFeedback() })
    // Both composer callbacks close it; the second also calls openSettings on the model.
    if (composerOpen.value) OpinionComposer(state, model, { composerOpen.value = false }, { composerOpen.value = false; model.openSettings() })
    if (state.concernOpen) {
        // With no proposal loaded, nothing is shown even while concernOpen is true.
        val proposal = state.proposal; if (proposal != null) ConcernSheet(state, proposal, model)
    }
    if (state.settingsOpen) ParticipantSettings(state, model)
}
