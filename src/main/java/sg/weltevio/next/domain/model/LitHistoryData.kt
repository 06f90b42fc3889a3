/*
 * Wraps an integer error code and a message around the lit-history items container.
 */
package sg.weltevio.next.domain.model

data class LitHistoryData(
    val error: Int,
    val msg: String,
    val data: LitHistoryDataInner
)
