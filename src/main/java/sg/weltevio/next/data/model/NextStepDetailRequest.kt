/*
 * Request model pairing an oid with a discussion number.
 */
package sg.weltevio.next.data.model

data class NextStepDetailRequest(
    val oid: String,
    val discussion: Int
)
