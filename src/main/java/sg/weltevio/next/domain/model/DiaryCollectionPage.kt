/*
 * Immutable value grouping diary collections with a count, an optional limit and capability flags.
 */
package sg.weltevio.next.domain.model

data class DiaryCollectionPage(
    val collections: List<DiaryCollection>,
    val count: Int,
    val limit: Int?,
    val isPro: Boolean,
    val canCreate: Boolean,
    val canUseCustomCover: Boolean
)
