package sg.weltevio.next.ui.viewmodel

import sg.weltevio.next.data.model.NextStepOpinion
import sg.weltevio.next.data.model.NextStepParticipant
import sg.weltevio.next.data.model.NextStepProposal

/** A single observable state holder for the whole Next Step page. */
data class NextStepUiState(
    // list
    val closed: Boolean = false,
    val sort: String = "new",
    val proposals: List<NextStepProposal> = emptyList(),
    val listLoading: Boolean = true,
    val listNextPage: Int? = null,
    val listError: String? = null,
    // detail
    val detailOid: String? = null,
    val proposal: NextStepProposal? = null,
    val opinions: List<NextStepOpinion> = emptyList(),
    val detailLoading: Boolean = false,
    val detailNextPage: Int? = null,
    val detailError: String? = null,
    // composer / gates
    val participant: NextStepParticipant = NextStepParticipant(),
    val hasPending: Boolean = false,
    val opinionReviewRequired: Boolean = false,
    val opinionBody: String = "",
    val opinionAnonymous: Boolean = true,
    val opinionRetryPending: Boolean = false,
    val concernBody: String = "",
    val concernOpen: Boolean = false,
    val busy: Boolean = false,
    val mutationError: String? = null,
    val notice: String? = null,
    // settings
    val settingsOpen: Boolean = false,
    val nicknameDraft: String = "",
    val defaultAnonymous: Boolean = true,
)
