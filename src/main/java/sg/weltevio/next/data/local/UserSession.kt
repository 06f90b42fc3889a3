/*
 * Pairs a user oid with its token; toString leaves the token out.
 */
package sg.weltevio.next.data.local

data class UserSession(
    val userOid: String,
    val token: String
) {
    override fun toString(): String = "UserSession(userOid=$userOid)"
}
