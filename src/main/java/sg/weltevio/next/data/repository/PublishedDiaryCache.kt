/*
 * Launches a coroutine that stores a published diary and then updates in-memory state, stopping
 * early if the current owner no longer matches; errors other than cancellation go to onFailure.
 */
package sg.weltevio.next.data.repository

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import sg.weltevio.next.domain.model.Diary

internal fun enqueuePublishedDiaryCache(
    scope: CoroutineScope,
    diary: Diary,
    expectedOwnerOid: String?,
    currentOwner: suspend () -> String?,
    insertDiary: suspend (Diary) -> Unit,
    updateMemory: (Diary) -> Unit,
    onFailure: (Exception) -> Unit
): Job = scope.launch {
    try {
        if (expectedOwnerOid != null && currentOwner() != expectedOwnerOid) return@launch
        insertDiary(diary)
        // The owner is checked again because it can change while the insert suspends; a null
        // expectedOwnerOid skips both checks.
        if (expectedOwnerOid != null && currentOwner() != expectedOwnerOid) return@launch
        updateMemory(diary)
    } catch (error: Exception) {
        // Rethrown so that coroutine cancellation is never reported as a failure.
        if (error is CancellationException) throw error
        onFailure(error)
    }
}
