/*
 * Fetches the diary collection list, stores the returned page in state and trims the current
 * selection to collections that still exist; on failure it shows a short toast with the error
 * message or a fixed fallback text.
 */
package sg.weltevio.next.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import sg.weltevio.next.data.repository.DiaryRepository
import sg.weltevio.next.domain.model.DiaryCollectionPage

internal suspend fun loadCollections(
    diaryRepository: DiaryRepository,
    collectionPage: MutableState<DiaryCollectionPage?>,
    selectedCollectionOids: MutableState<Set<String>>,
    context: Context
) {
    diaryRepository.listDiaryCollections().onSuccess {
        // Example: selected {a, b} with page oids {b, c} leaves {b}; intersect keeps the selected
        // set's order, so take(1) keeps the earliest still-present oid.
        collectionPage.value = it
        // Keep at most one of the selected collections that still exists
        selectedCollectionOids.value = selectedCollectionOids.value.intersect(it.collections.map { it.oid }.toSet())
            .take(1)
            .toSet()
    }.onFailure {
        Toast.makeText(context, it.message ?: "合集加载失败", Toast.LENGTH_SHORT).show()
    }
}
