/*
 * Parsed response with error code, message and a map from string keys to integer balances.
 */
package sg.weltevio.next.data.model

data class ResourceBalancesDataResponse(
    val error: Int,
    val msg: String,
    val balances: Map<String, Int> = emptyMap()
)
