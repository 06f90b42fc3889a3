/*
 * Carries the data part of a response: proposals or a single proposal, opinions, paging,
 * participant and review flags.
 */
package sg.weltevio.next.data.model

import com.google.gson.annotations.SerializedName

/**
 * Every property has a default, so Gson can fill in keys missing from the JSON.
 */
data class NextStepData(
    val error: Int = -1,
    val msg: String? = null,
    val proposals: List<NextStepProposal> = emptyList(),
    val proposal: NextStepProposal? = null,
    val opinions: List<NextStepOpinion> = emptyList(),
    val page: Int = 1,
    @SerializedName("next_page") val nextPage: Int? = null,
    val participant: NextStepParticipant? = null,
    @SerializedName("has_pending") val hasPending: Boolean = false,
    @SerializedName("opinion_review_required") val opinionReviewRequired: Boolean = false
)
