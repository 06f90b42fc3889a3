/*
 * Holds a list of Moment values together with a flag for pending jobs.
 */
package sg.weltevio.next.domain.model

data class MomentsDataInner(val has_pending_jobs: Boolean, val moments: List<Moment>)
