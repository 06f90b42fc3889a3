/*
 * Has the same constructor and callback shape as the pin handler, so the two can be swapped.
 * invoke only launches the coroutine and returns before the repository call finishes.
 */
package sg.weltevio.next.ui.screens

import android.content.Context
import android.widget.Toast
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import sg.weltevio.next.data.repository.DiaryRepository

/**
 * Unpins a diary (取消置顶) in [scope] and reports the result with a toast.
 */
internal class UnpinDiaryHandler(
    private val scope: CoroutineScope,
    private val diaryRepository: DiaryRepository,
    private val context: Context,
) : (String) -> Unit {

    override operator fun invoke(oid: String) {
        scope.launch {
            // onSuccess and onFailure never both run, so each call shows a single toast. A null
            // exception message appears in the toast as the text null.
            diaryRepository.unpinDiary(oid)
                .onSuccess { Toast.makeText(context, "已取消置顶", Toast.LENGTH_SHORT).show() }
                .onFailure { e -> Toast.makeText(context, "取消置顶失败: ${e.message}", Toast.LENGTH_SHORT).show() }
        }
    }
}
