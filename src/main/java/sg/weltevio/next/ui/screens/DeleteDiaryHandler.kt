/*
 * Turns a diary deletion into a callback that takes an oid. It launches a coroutine that deletes
 * the diary through the repository, then removes the diary from collection and shows a toast, or
 * shows the error message in a toast.
 */
package sg.weltevio.next.ui.screens

import android.content.Context
import android.widget.Toast

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import sg.weltevio.next.data.repository.DiaryRepository
import sg.weltevio.next.domain.model.DiaryCollection

class DeleteDiaryHandler(
    val scope: CoroutineScope,
    val repository: DiaryRepository,
    val collection: DiaryCollection,
    val onCollectionChange: (DiaryCollection) -> Unit,
    val context: Context,
): (String) -> Unit {
    override fun invoke(oid: String) {
        scope.launch {
            repository.deleteDiary(oid)
                .onSuccess {
                    // diaryCount is recomputed from the filtered list, so it equals the remaining
                    // size. If no diary matches oid, the list is unchanged and the count is reset
                    // to its size.
                    onCollectionChange(
                        collection.copy(
                            diaryCount = collection.diaries.filter { it.oid != oid }.size,
                            diaries = collection.diaries.filter { it.oid != oid },
                        )
                    )
                    Toast.makeText(context, "删除成功", Toast.LENGTH_SHORT).show()
                }
                .onFailure { error ->
                    Toast.makeText(context, "删除失败: ${error.message}", Toast.LENGTH_SHORT).show()
                }
        }
    }
}
