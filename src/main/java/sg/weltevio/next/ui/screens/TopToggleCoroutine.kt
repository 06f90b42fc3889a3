/*
 * Asks the repository to unpin a diary; on success it hands the collection, the oid and
 * TopToggleDiaryCopy to replaceDiary and shows a confirmation toast, and on an exception it shows
 * a toast with that exception's message.
 */
package sg.weltevio.next.ui.screens

import android.content.Context
import android.widget.Toast
import sg.weltevio.next.data.repository.DiaryRepository
import sg.weltevio.next.domain.model.DiaryCollection

internal suspend fun topToggleCoroutine(
    repository: DiaryRepository,
    oid: String,
    context: Context,
    onCollectionChange: (DiaryCollection) -> Unit,
    collection: DiaryCollection
) {
    val result = repository.unpinDiary(oid)
    if (result.isSuccess) {
        replaceDiary(onCollectionChange, collection, oid, TopToggleDiaryCopy)
        Toast.makeText(context, "已取消置顶", Toast.LENGTH_SHORT).show()
    }
    result.exceptionOrNull()?.let { e ->
        Toast.makeText(context, "取消置顶失败: ${e.message}", Toast.LENGTH_SHORT).show()
    }
}
