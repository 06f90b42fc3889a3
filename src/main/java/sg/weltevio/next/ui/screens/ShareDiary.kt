/*
 * Shows a progress toast, then renders and shares the diary as an image, reporting any failure in
 * a second toast.
 */
package sg.weltevio.next.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.State
import sg.weltevio.next.data.repository.rethrowIfCancellation
import sg.weltevio.next.domain.model.Diary
import sg.weltevio.next.domain.model.User
import sg.weltevio.next.ui.components.shareDiaryAsImage

internal suspend fun shareDiary(context: Context, diary: Diary, isMyDiary: Boolean, currentUser: State<User?>) {
    Toast.makeText(context, "正在生成分享图…", Toast.LENGTH_SHORT).show()

    try {
        // For your own diary the name comes from the loaded user, or is empty when none is loaded;
        // otherwise the diary's stored owner name is used.
        val ownerName = if (isMyDiary) currentUser.value?.name ?: "" else diary.ownerName
        // Only your own diary gets an avatar path.
        val ownerAvatarPath = if (isMyDiary) currentUser.value?.avatarPath else null

        shareDiaryAsImage(context, diary, ownerName, ownerAvatarPath)
    } catch (e: Throwable) {
        e.rethrowIfCancellation()
        // Falls back to fixed text when the exception has no message.
        Toast.makeText(
            context,
            "分享失败: ${e.message ?: "未知错误"}",
            Toast.LENGTH_SHORT,
        ).show()
    }
}
