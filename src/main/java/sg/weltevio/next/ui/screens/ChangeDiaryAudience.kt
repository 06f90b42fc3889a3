/*
 * Turns an audience change into a callback that takes a diary oid and its new audience. Each call
 * launches a coroutine on scope that asks the repository to change the diary's state. On success
 * it hands onCollectionChange a copy of collection with that diary rewritten through replaceDiary;
 * on failure it shows a short toast with the error's message. The copy is always built from the
 * collection passed in at construction.
 */
package sg.weltevio.next.ui.screens

import android.content.Context
import android.widget.Toast

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import sg.weltevio.next.data.repository.DiaryRepository
import sg.weltevio.next.domain.model.DiaryAudience
import sg.weltevio.next.domain.model.DiaryCollection

class ChangeDiaryAudience(
    val scope: CoroutineScope,
    val repository: DiaryRepository,
    val onCollectionChange: (DiaryCollection) -> Unit,
    val collection: DiaryCollection,
    val context: Context,
): (String, DiaryAudience) -> Unit {
    override fun invoke(
        oid: String,
        newAudience: DiaryAudience,
    ) {
        scope.launch {
            repository.changeDiaryState(
                diaryOid = oid,
                audience = newAudience
            ).onSuccess {
                // A fully closed audience makes the diary private and unpinned
                replaceDiary(onCollectionChange, collection, oid) {
                    // When isAllClosed is false, visibility becomes public even if the diary was
                    // private before, and isPinned keeps its old value.
                    it.copy(
                        visibility = if (newAudience.isAllClosed) "private" else "public",
                        isPinned = if (newAudience.isAllClosed) false else it.isPinned,
                        audience = newAudience,
                    )
                }
            }.onFailure { error ->
                Toast.makeText(
                    context,
                    "修改失败: ${error.message}",
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    }
}
