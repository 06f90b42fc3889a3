/*
 * Callback object that, for each diary, launches a coroutine in the held scope that shows a short
 * toast, then renders and shares the diary as an image with the current user's name and avatar.
 * Any failure is passed to rethrowIfCancellation, then shown in a toast, with fixed text when the
 * message is null.
 */
package sg.weltevio.next.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import sg.weltevio.next.data.repository.rethrowIfCancellation
import sg.weltevio.next.domain.model.Diary
import sg.weltevio.next.domain.model.User
import sg.weltevio.next.ui.components.shareDiaryAsImage

internal class ShareDiaryHandler(
    private val scope: CoroutineScope,
    private val context: Context,
    private val userState: State<User?>,
) : (Diary) -> Unit {

    override operator fun invoke(targetDiary: Diary) {
        scope.launch {
            Toast.makeText(context, "正在生成分享图…", Toast.LENGTH_SHORT).show()
            runCatching {
                // userState is read inside the coroutine, so the user current at that moment is
                // used; with no user the name is empty and the avatar null.
                val user = userState.value
                shareDiaryAsImage(
                    context,
                    targetDiary, // 使用传入的diary参数
                    user?.name ?: "",
                    user?.avatarPath,
                )
            }.onFailure { e ->
                e.rethrowIfCancellation()
                Toast.makeText(context, "分享失败: ${e.message ?: "未知错误"}", Toast.LENGTH_SHORT).show()
            }
        }
    }
}
