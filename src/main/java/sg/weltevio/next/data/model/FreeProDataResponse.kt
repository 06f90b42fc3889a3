/*
 * Free Pro reply where error defaults to -1 and status, session and reward default to null.
 */
package sg.weltevio.next.data.model

data class FreeProDataResponse(
    val error: Int = -1,
    val msg: String = "",
    val status: FreeProStatusDto? = null,
    val session: FreeProVideoSessionDto? = null,
    val reward: FreeProRewardDto? = null
)
