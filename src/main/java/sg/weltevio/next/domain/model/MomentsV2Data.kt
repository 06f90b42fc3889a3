/*
 * Pairs an error code and message with a MomentsV2DataInner payload, in the same shape as
 * MomentsData.
 */
package sg.weltevio.next.domain.model

data class MomentsV2Data(
    val error: Int,
    val msg: String,
    val data: MomentsV2DataInner,
)
