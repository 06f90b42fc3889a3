/*
 * Carries a stance value for an oid at a given revision; reason is optional.
 */
package sg.weltevio.next.data.model

data class NextStepStanceRequest(
    val oid: String,
    val value: String,
    val revision: Int,
    val reason: String = ""
)
