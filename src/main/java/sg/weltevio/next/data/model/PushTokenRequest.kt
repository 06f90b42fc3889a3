package sg.weltevio.next.data.model

/**
 * Push token request
 */
data class PushTokenRequest(
    val brand: String,
    val token: String
)
