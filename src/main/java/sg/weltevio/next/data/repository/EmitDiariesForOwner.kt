/*
 * Turns a diary owner into a stream of that owner's stored diaries by passing them on to the
 * collector that calls it.
 */
package sg.weltevio.next.data.repository

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

import sg.weltevio.next.domain.model.Diary

private suspend fun FlowCollector<List<Diary>>.emitDiariesForOwner(owner: String?, repository: DiaryRepository) {
    val localFlow =
        if (owner.isNullOrBlank()) {
            flowOf(emptyList())
        } else {
            repository.diaryDao.getDiariesForOwner(owner)
        }
    emitAll(localFlow)
}
