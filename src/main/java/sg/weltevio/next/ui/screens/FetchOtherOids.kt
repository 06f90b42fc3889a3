/*
 * Merges the diary ids of several collections into one set.
 */
package sg.weltevio.next.ui.screens

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import sg.weltevio.next.data.repository.DiaryRepository

internal class FetchOtherOids(
    private val otherOids: List<String>,
    private val repository: DiaryRepository,
) {
    suspend operator fun invoke(scope: CoroutineScope): Set<String> =
        otherOids.map { oid -> scope.async { FetchDiaryOids(repository, oid)() } }.awaitAll().flatten().toSet()
}
