package sg.weltevio.next.ui.screens

import android.content.Context
import android.widget.Toast

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import sg.weltevio.next.data.repository.rethrowIfCancellation
import sg.weltevio.next.domain.model.Diary
import sg.weltevio.next.ui.components.shareDiaryAsImage

/**
 * Shares a diary as an image. The rendering is delegated to shareDiaryAsImage;
 * this class just wraps it in a coroutine and surfaces progress and errors as toasts.
 */
class DiaryShareHandler(
    private val scope: CoroutineScope,
    private val context: Context
) : (Diary) -> Unit {
    override fun invoke(targetDiary: Diary) {
        scope.launch {
            // Shown before rendering starts, because the image may take a while to produce.
            Toast.makeText(context, "正在生成分享图…", Toast.LENGTH_SHORT).show()
            runCatching {
                shareDiaryAsImage(
                    context,
                    targetDiary,
                    targetDiary.ownerName,
                    null
                )
            }.onFailure {
                // runCatching also catches CancellationException, so rethrow it to let
                // cancellation end the coroutine instead of showing a failure toast.
                it.rethrowIfCancellation()
                Toast.makeText(context, "分享失败: ${it.message ?: "未知错误"}", Toast.LENGTH_SHORT).show()
            }
        }
    }
}
