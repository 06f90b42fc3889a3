/*
 * Pins the diary oid given at construction. run must be called from a coroutine; it asks the
 * repository to pin the diary. On success it marks only that diary pinned in a copy of collection
 * and shows a toast; otherwise it toasts the error message.
 */
package sg.weltevio.next.ui.screens

import android.content.Context
import android.widget.Toast

import sg.weltevio.next.data.repository.DiaryRepository
import sg.weltevio.next.domain.model.DiaryCollection

class PinDiaryTask(
    val repository: DiaryRepository,
    val oid: String,
    val context: Context,
    val onCollectionChange: (DiaryCollection) -> Unit,
    val collection: DiaryCollection,
) {
    suspend fun run() {
        repository.pinDiary(oid)
            .onSuccess {
                replaceDiary(onCollectionChange, collection, oid) {
                    it.copy(isPinned = true)
                }
                Toast.makeText(context, "已置顶", Toast.LENGTH_SHORT).show()
            }
            .onFailure { error ->
                Toast.makeText(context, "置顶失败: ${error.message}", Toast.LENGTH_SHORT).show()
            }
    }
}
