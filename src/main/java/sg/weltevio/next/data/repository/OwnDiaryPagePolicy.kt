/*
 * Guards own-diary paging. One check rejects a page whose next cursor is missing or repeats the
 * request cursor. A wrapper caps each page load at 45 seconds.
 */
package sg.weltevio.next.data.repository

import java.io.IOException
import kotlinx.coroutines.withTimeoutOrNull

internal const val OWN_DIARY_PAGE_TIMEOUT_MILLIS = 45_000L

@Throws(OwnDiaryCursorException::class)
internal fun validateOwnDiaryCursor(
    requestedCursor: String?,
    nextCursor: String?,
    hasMore: Boolean?
) {
    // A null hasMore is treated as the end of the list.
    if (hasMore != true) return
    if (nextCursor.isNullOrBlank()) {
        throw OwnDiaryCursorException("分页响应缺少下一页参数，请刷新后重试")
    }
    // A repeated cursor would fetch the same page again without end.
    if (nextCursor == requestedCursor) {
        throw OwnDiaryCursorException("历史记录加载未能继续，请刷新后重试")
    }
}

/**
 * On timeout this returns a failed Result holding an IOException instead of throwing.
 */
internal suspend fun <T> withOwnDiaryPageTimeout(
    loadPage: suspend () -> Result<T>
): Result<T> = withTimeoutOrNull(OWN_DIARY_PAGE_TIMEOUT_MILLIS) {
    loadPage()
} ?: Result.failure(IOException("动态加载超时，请重试"))
