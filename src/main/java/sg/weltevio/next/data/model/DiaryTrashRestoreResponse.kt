/*
 * Restore reply: error code, message, and the restored diary if any.
 */
package sg.weltevio.next.data.model

data class DiaryTrashRestoreResponse(
    val error: Int,
    val msg: String,
    val diary: DiaryTrashItemDto? = null
)
