/*
 * Request model carrying a sort string and a page number.
 */
package sg.weltevio.next.data.model

data class NextStepListRequest(
    val sort: String,
    val page: Int
)
