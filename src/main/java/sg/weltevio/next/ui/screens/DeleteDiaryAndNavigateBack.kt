/*
 * Deletes one diary through the repository and reports the outcome with a short toast.
 */
package sg.weltevio.next.ui.screens

import sg.weltevio.next.data.repository.DiaryRepository

internal suspend fun deleteDiaryAndNavigateBack(
    diaryRepository: DiaryRepository,
    diaryOid: String,
    context: android.content.Context,
    onNavigateBack: () -> Unit
) {
    diaryRepository.deleteDiary(diaryOid)
        .onSuccess {
            android.widget.Toast.makeText(context, "已移至回收站，72 小时内可恢复", android.widget.Toast.LENGTH_SHORT).show()
            // Navigation back runs only on success; a failed delete keeps the user on the current
            // screen.
            onNavigateBack()
        }
        .onFailure {
            android.widget.Toast.makeText(context, "删除失败: ${it.message}", android.widget.Toast.LENGTH_SHORT).show()
        }
}
