/*
 * Reply with an error code, message and blocked users, defaulting to empty.
 */
package sg.weltevio.next.data.model

data class ListBlocksResponse(
    val error: Int,
    val msg: String,
    val blocks: List<BlockedUserDto> = emptyList()
)
