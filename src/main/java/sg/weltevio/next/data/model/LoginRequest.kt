package sg.weltevio.next.data.model

/**
 * Password login body: {"phone": …, "password": …}.
 */
data class LoginRequest(
    val phone: String,
    val password: String
)
