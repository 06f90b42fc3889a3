/*
 * Signup sources reply holding an error code, a message and a nullable option list.
 */
package sg.weltevio.next.data.model

data class SignupSourcesResponse(
    val error: Int = 0,
    val msg: String = "",
    val sources: List<SignupSourceOptionDto>? = null
)
