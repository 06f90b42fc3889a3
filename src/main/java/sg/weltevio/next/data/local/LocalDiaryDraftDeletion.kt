/*
 * Pairs a local draft id with its non-null cloud object id.
 */
package sg.weltevio.next.data.local

data class LocalDiaryDraftDeletion(
    val clientId: String,
    val cloudOid: String,
)
