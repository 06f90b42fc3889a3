/*
 * Fetches the user's diary collections and records in shared state whether at least one came back.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.runtime.MutableState
import sg.weltevio.next.data.repository.DiaryRepository

private suspend fun loadVisibleCollections(
    diaryRepository: DiaryRepository,
    userOid: String,
    hasVisibleCollections: MutableState<Boolean>,
) {
    val collectionPage = diaryRepository.listDiaryCollections(userOid).getOrNull()
    // A failed call or null page sets false, the same as an empty list.
    hasVisibleCollections.value = collectionPage?.collections?.isNotEmpty() == true
}
