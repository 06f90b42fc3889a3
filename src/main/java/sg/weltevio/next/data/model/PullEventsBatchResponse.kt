/*
 * Batch reply: error and msg are required, and the three counts default to zero.
 */
package sg.weltevio.next.data.model

data class PullEventsBatchResponse(
    val error: Int,
    val msg: String,
    val accepted: Int = 0,
    val duplicates: Int = 0,
    val rejected: Int = 0
)
