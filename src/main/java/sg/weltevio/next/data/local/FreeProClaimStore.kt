/*
 * Keeps one pending claim id, plus an optional fragments count, for each server and user pair in a
 * string store reached through injected read and write functions.
 */
package sg.weltevio.next.data.local

import java.util.UUID

class FreeProClaimStore(
    private val read: (String) -> String?,
    private val write: (String, String?) -> Unit,
) {
    fun pendingId(userOid: String, server: String): String? = read(key(userOid, server))

    fun pendingFragments(userOid: String, server: String): Int? =
        read(tierKey(userOid, server))?.toIntOrNull()

    /**
     * Reuses a pending id if one exists and ignores the new fragments. Otherwise it writes the
     * count before the id, and a null count clears any old one.
     */
    fun begin(userOid: String, server: String, fragments: Int? = null): String {
        pendingId(userOid, server)?.let { return it }
        val id = UUID.randomUUID().toString()
        write(tierKey(userOid, server), fragments?.toString())
        write(key(userOid, server), id)
        return id
    }

    fun clear(userOid: String, server: String) {
        write(key(userOid, server), null)
        write(tierKey(userOid, server), null)
    }

    private fun key(userOid: String, server: String): String = "$server|$userOid"

    private fun tierKey(userOid: String, server: String): String =
        "$server|$userOid|fragments"
}
