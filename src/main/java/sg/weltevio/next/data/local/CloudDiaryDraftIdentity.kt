/*
 * Cloud diary draft identity; oid, client id and revision may each be null.
 */
package sg.weltevio.next.data.local

data class CloudDiaryDraftIdentity(
    val oid: String?,
    val clientId: String?,
    val revision: Int?,
)
