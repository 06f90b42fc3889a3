/*
 * Pairs an error code and message with the moments payload held in MomentsDataInner.
 */
package sg.weltevio.next.domain.model

data class MomentsData(
    val error: Int,
    val msg: String,
    val data: MomentsDataInner,
)
