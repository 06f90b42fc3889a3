/*
 * Request model pairing an oid with a boolean active flag.
 */
package sg.weltevio.next.data.model

data class NextStepLikeRequest(
    val oid: String,
    val active: Boolean
)
