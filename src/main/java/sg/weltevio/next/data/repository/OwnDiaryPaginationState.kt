/*
 * Immutable paging state with both a cursor and an offset; defaults start uninitialized,
 * cursor-based, with hasMore true.
 */
package sg.weltevio.next.data.repository

data class OwnDiaryPaginationState(
    val initialized: Boolean = false,
    val usesCursor: Boolean = true,
    val nextCursor: String? = null,
    val nextOffset: Int = 0,
    val hasMore: Boolean = true,
    val total: Int? = null,
    val firstPageOids: List<String> = emptyList()
)
