/*
 * Shows one button whose job depends on isReviewing. During review it moves the diary to a fully
 * closed audience through DiaryRepository; otherwise it is an acknowledge button that only closes
 * the processing dialog. The privatize path uses isPrivatizingRejected as an in-flight flag that
 * blocks repeat clicks, disables the button and swaps its label, and it runs the request in the
 * supplied CoroutineScope. On success it hides the processing dialog, sets isDeletedRejected,
 * removes the home status item and shows a toast; on failure it toasts the error message.
 */
package sg.weltevio.next.ui.components

import android.content.Context
import android.widget.Toast
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import sg.weltevio.next.data.repository.DiaryRepository
import sg.weltevio.next.domain.model.DiaryAudience
import sg.weltevio.next.ui.theme.wqyMicrohei

internal class EnvelopeGroupCardPrivatizeButton(
    private val isReviewing: Boolean,
    private val isPrivatizingRejected: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val diaryRepository: DiaryRepository,
    private val diaryOid: String,
    private val showProcessingDialog: MutableState<Boolean>,
    private val isDeletedRejected: MutableState<Boolean>,
    private val context: Context,
) {
    @Composable
    operator fun invoke() {
        if (this.isReviewing) {
            TextButton(onClick =
                fun() {
                    var it by isPrivatizingRejected
                    if (it) return // 转私密进行中时忽略重复点击
                    // The flag is raised before launching, so a second click that lands before the
                    // coroutine starts is already ignored.
                    it = true
                    scope.launch {
                        val result = diaryRepository.changeDiaryState(
                            diaryOid,
                            DiaryAudience.allClosed(),
                        )
                        // The flag is cleared before the result is inspected, so the button
                        // re-enables after both success and failure.
                        it = false
                        if (result.isSuccess) {
                            showProcessingDialog.value = false
                            isDeletedRejected.value = true
                            // 从首页状态列表中移除
                            diaryRepository.removeHomeStatusItem(diaryOid)
                            Toast.makeText(
                                context,
                                "已转为仅自己可见",
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                        // exceptionOrNull is non-null only for a failed result, so this toast
                        // never follows the success toast.
                        result.exceptionOrNull()?.let { e ->
                            Toast.makeText(
                                context,
                                "转私密失败: ${e.message}",
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                    }
                }, enabled =
                    !isPrivatizingRejected.value,
                content = {
                    Text(
                        text = if (isPrivatizingRejected.value) { "转私密中..." } else { "转私密" },
                        fontFamily = wqyMicrohei
                    )
                })
        } else {
            TextButton(onClick =
                fun() {
                    showProcessingDialog.value = false
                },
                content = ExpressEnvelopeStackSingletons.gotItLabel,
                )
        }
    }
}
