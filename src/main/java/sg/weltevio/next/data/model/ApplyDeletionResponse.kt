/*
 * Holds an error code and message, the same pair other replies here use.
 */
package sg.weltevio.next.data.model

data class ApplyDeletionResponse(
    val error: Int,
    val msg: String
)
