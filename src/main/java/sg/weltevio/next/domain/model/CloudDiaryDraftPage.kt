/*
 * Holds one page of cloud diary drafts, plus its count, limit and sync flag.
 */
package sg.weltevio.next.domain.model

data class CloudDiaryDraftPage(
    val drafts: List<CloudDiaryDraft>,
    val count: Int,
    val limit: Int,
    val canSync: Boolean,
)
