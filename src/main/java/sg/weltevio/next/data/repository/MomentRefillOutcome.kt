/*
 * Result of a moment refill: a status string, the moments returned and an optional quota.
 */
package sg.weltevio.next.data.repository

import sg.weltevio.next.data.model.MomentRefillQuota
import sg.weltevio.next.domain.model.Moment

data class MomentRefillOutcome(
    val status: String,
    val moments: List<Moment>,
    val quota: MomentRefillQuota?,
)
