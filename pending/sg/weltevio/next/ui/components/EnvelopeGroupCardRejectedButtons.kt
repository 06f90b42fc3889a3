/*
 * Renders the action row for a rejected diary's dialog. One button hands off to a separate delete
 * confirmation, one deletes straight away, and one reopens the diary for editing. All state sits
 * in MutableState holders owned by the caller. isPrivatizingRejected works as a shared lock: while
 * it is true, every button in the row is disabled and the direct delete ignores clicks.
 */
package sg.weltevio.next.ui.components

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import sg.weltevio.next.data.repository.DiaryRepository

/**
 * 审核没过卡片弹窗里的操作按钮行：「删除」确认、直接删除、「重新编辑」。
 */
@Composable
internal fun EnvelopeGroupCardRejectedButtons(
    showRejectedDialog: MutableState<Boolean>,
    showDeleteConfirmDialog: MutableState<Boolean>,
    isPrivatizingRejected: MutableState<Boolean>,
    scope: CoroutineScope,
    diaryRepository: DiaryRepository,
    diaryOid: String,
    isDeletedRejected: MutableState<Boolean>,
    context: Context,
    onReEditRejected: (String, String) -> Unit,
    displayBrief: String
) {
            Row {
                // This button deletes nothing itself. It only clears the rejected dialog flag and
                // sets the confirm dialog flag, both in the same click.
                TextButton(
                    onClick = {
                        showRejectedDialog.value = false
                        showDeleteConfirmDialog.value = true
                    },
                    enabled = !isPrivatizingRejected.value
                ) {
                    Text("删除", fontSize = 12.sp)
                }
                // 删除动作：乐观把 UI 切到「已删除」，再走 privatizeRevealedDiary(makePublic = false)。
                TextButton(
                    onClick = {
                        // 正在处理时忽略重复点击
                        if (isPrivatizingRejected.value) return@TextButton
                        isPrivatizingRejected.value = true
                        scope.launch {
                            // ── 乐观 UI：立刻切到「已删除」状态 ──
                            isDeletedRejected.value = true
                            // The call returns a Kotlin Result, so outcomes are handled by the
                            // chained onSuccess and onFailure rather than a try/catch.
                            // isDeletedRejected is already true before this suspends, so the card
                            // shows deleted while the request runs.
                            diaryRepository.privatizeRevealedDiary(
                                diaryOid = diaryOid,
                                localContainerPath = null,
                                makePublic = false
                            ).onSuccess { plan ->
                                android.util.Log.d("RejectedCard", "已 drop 这条日记，通知 uid=${plan.newUid}")
                                // On success isPrivatizingRejected is never reset, so all three
                                // buttons stay disabled and the label keeps showing 删除中… for as
                                // long as these state holders live.
                                showRejectedDialog.value = false
                                // The notifier is passed convertedCount = 0 on this path.
                                EnvelopeDeleteNotifier.notify(context, convertedCount = 0)
                            }.onFailure { error ->
                                android.util.Log.e("RejectedCard", "删除失败", error)
                                Toast.makeText(context, "删除失败：${error.message}", Toast.LENGTH_SHORT).show()
                                // 失败回退 UI：让用户能再点一次重试，而不是永远锁在「已删除」态
                                isDeletedRejected.value = false
                                // The lock is cleared after the deleted flag is rolled back, which
                                // re-enables all three buttons for a retry.
                                isPrivatizingRejected.value = false
                            }
                        }
                    },
                    enabled = !isPrivatizingRejected.value
                ) {
                    // The label follows the same lock as enabled. It reads 删除中… from the click
                    // until a failure resets it.
                    Text(
                        if (isPrivatizingRejected.value) "删除中…" else "删除",
                        fontSize = 12.sp,
                        color = MaterialTheme.colorScheme.error
                    )
                }
                // 重新编辑：关弹窗，把日记 oid 和摘要交给调用方。
                TextButton(
                    onClick = {
                        showRejectedDialog.value = false
                        onReEditRejected(diaryOid, displayBrief)
                    },
                    enabled = !isPrivatizingRejected.value
                ) {
                    Text("重新编辑", fontSize = 12.sp)
                }
            }
}
