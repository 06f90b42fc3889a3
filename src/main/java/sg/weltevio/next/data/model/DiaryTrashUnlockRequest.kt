/*
 * Request body carrying the password used to unlock diary trash access.
 */
package sg.weltevio.next.data.model

data class DiaryTrashUnlockRequest(
    val password: String
)
