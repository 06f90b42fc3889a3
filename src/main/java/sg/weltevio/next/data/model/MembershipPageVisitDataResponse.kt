/*
 * Reply wrapping an optional membership page visit record with the error code and message.
 */
package sg.weltevio.next.data.model

data class MembershipPageVisitDataResponse(
    val error: Int,
    val msg: String,
    val visit: MembershipPageVisitDto? = null
)
