/*
 * Carries a status code, a message and an optional collection.
 */
package sg.weltevio.next.data.model

data class DiaryCollectionDetailResponse(
    val error: Int,
    val msg: String,
    val collection: DiaryCollectionDto? = null
)
