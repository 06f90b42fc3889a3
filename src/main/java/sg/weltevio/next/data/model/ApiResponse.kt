/*
 * Generic envelope that pairs a numeric code and a message with a payload of type T.
 */
package sg.weltevio.next.data.model

data class ApiResponse<T>(
    val code: Int,
    val msg: String,
    val data: T
)
