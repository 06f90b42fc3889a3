package sg.weltevio.next.ui.screens

import android.content.Context
import android.widget.Toast
import sg.weltevio.next.data.repository.rethrowIfCancellation
import sg.weltevio.next.domain.model.Diary
import sg.weltevio.next.ui.components.shareDiaryAsImage

/**
 * Shows a short toast, then shares the diary as an image named with its ownerName and a null
 * avatar; on failure it shows an error toast.
 */
internal suspend fun shareDiaryCoroutine(context: Context, targetDiary: Diary) {
    Toast.makeText(context, "正在生成分享图…", Toast.LENGTH_SHORT).show()
    runCatching {
        val userName = targetDiary.ownerName
        shareDiaryAsImage(context, targetDiary, userName, null)
    }.onFailure { e ->
        rethrowIfCancellation(e)
        val errorMsg = e.message ?: "未知错误"
        Toast.makeText(context, "分享失败: $errorMsg", Toast.LENGTH_SHORT).show()
    }
}
