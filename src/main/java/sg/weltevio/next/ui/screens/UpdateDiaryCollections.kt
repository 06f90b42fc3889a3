/*
 * Saves the diary's selected collection set through the repository. On success it writes only
 * selectedOid and selectedTitle into the shared diary state, not the whole set, and shows a toast
 * chosen by how the selection changed.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.runtime.MutableState
import sg.weltevio.next.data.repository.DiaryRepository
import sg.weltevio.next.domain.model.DiaryInfo

internal suspend fun updateDiaryCollections(
    diaryRepository: DiaryRepository,
    diaryOid: String,
    selectedTitle: String?,
    selectedCollectionOids: MutableState<Set<String>>,
    context: android.content.Context,
    selectedOid: String?,
    diaryInfo: MutableState<DiaryInfo?>,
    initialCollectionOids: MutableState<Set<String>>
) {
    val resultCollectionOids = selectedCollectionOids.value.toList()
    diaryRepository.setDiaryCollections(diaryOid, resultCollectionOids, selectedTitle)
        .onSuccess {
            diaryInfo.value = diaryInfo.value?.let { info ->
                info.copy(
                    diary = info.diary.copy(
                        collectionOid = selectedOid,
                        collectionTitle = selectedTitle
                    )
                )
            }
            // A null selectedOid means removal; otherwise an empty initial set means the diary was
            // added, e.g. {} to {"c1"}, and anything else is an update.
            val successText = when {
                selectedOid == null -> "已移出合集"
                initialCollectionOids.value.isEmpty() -> "已加入合集"
                else -> "已更新合集"
            }
            android.widget.Toast.makeText(context, successText, android.widget.Toast.LENGTH_SHORT).show()
        }
        .onFailure {
            // Falls back to generic text when the failure carries no message.
            android.widget.Toast.makeText(context, it.message ?: "合集更新失败", android.widget.Toast.LENGTH_SHORT).show()
        }
}
