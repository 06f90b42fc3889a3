/*
 * Revoke result with error code, message and an optional MessageDto payload.
 */
package sg.weltevio.next.data.model

data class RevokeMessageResponse(
    val error: Int,
    val msg: String,
    val message: MessageDto?
)
