/*
 * Deletes a diary by its oid and shows a short toast with the error message only when the
 * repository reports a failure.
 */
package sg.weltevio.next.ui.screens

import android.content.Context
import android.widget.Toast
import sg.weltevio.next.data.repository.DiaryRepository

/**
 * 删除原动态，失败时弹出提示。
 */
suspend fun deleteRejectedDiary(
    repository: DiaryRepository,
    rejectedDiaryOid: String,
    context: Context
) {
    val r = repository.deleteDiary(rejectedDiaryOid)
    r.onFailure { e ->
        Toast.makeText(context, "原动态删除失败: ${e.message}", Toast.LENGTH_SHORT).show()
    }
}
