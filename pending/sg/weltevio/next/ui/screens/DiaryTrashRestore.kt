/*
 * Restores one trashed diary through the repository and writes the outcome into Compose states
 * shared with the trash screen, clearing restoringOid once the call finishes.
 */
package sg.weltevio.next.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import sg.weltevio.next.data.repository.DiaryRepository
import sg.weltevio.next.domain.model.DiaryTrashItem
import kotlinx.coroutines.CoroutineScope

/** 从回收站恢复日记：成功时移出列表并减少计数，失败时提示并重新加载回收站。 */
internal suspend fun restoreDiaryTrashItem(
    repository: DiaryRepository,
    token: String,
    item: DiaryTrashItem,
    context: Context,
    scope: CoroutineScope,
    trashItems: MutableState<List<DiaryTrashItem>>,
    count: MutableIntState,
    limit: MutableIntState,
    isLoading: MutableState<Boolean>,
    accessToken: MutableState<String>,
    restoringOid: MutableState<String?>,
    onRestored: () -> Unit,
) {
    repository.restoreDiaryFromTrash(token, item.diary.oid)
        .onSuccess {
            // Matches by oid, so every entry with that oid leaves the list, not only this
            // instance.
            trashItems.value = trashItems.value.filterNot { candidate -> candidate.diary.oid == item.diary.oid }
            // Clamped so a count already at 0 stays 0 instead of becoming -1.
            count.intValue = (count.intValue - 1).coerceAtLeast(0)
            onRestored()
            Toast.makeText(context, "已恢复到原发布日期位置", Toast.LENGTH_SHORT).show()
        }
        .onFailure { error ->
            Toast.makeText(context, error.message ?: "恢复失败", Toast.LENGTH_SHORT).show()
            loadDiaryTrash(scope, isLoading, repository, trashItems, count, limit, context, accessToken, token)
        }
    // Runs after either branch, so the in-progress marker is cleared whether the restore succeeded
    // or failed.
    restoringOid.value = null
}
