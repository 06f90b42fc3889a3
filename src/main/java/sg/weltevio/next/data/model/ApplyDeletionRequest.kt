/*
 * Carries a phone number and a password together in one request body.
 */
package sg.weltevio.next.data.model

data class ApplyDeletionRequest(
    val phone: String,
    val password: String
)
