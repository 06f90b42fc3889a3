/*
 * Renders the confirming action of the remove-friend confirmation. A click gives haptic feedback,
 * hides the confirmation, then launches a coroutine on the given scope that asks FriendRepository
 * to remove the user named by userOid. When that succeeds, a short toast appears and loadData
 * reloads the profile, receiving all the shared profile states and the page size so the screen is
 * rebuilt from fresh data. When it fails, a toast shows the error message instead.
 */
package sg.weltevio.next.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import sg.weltevio.next.data.repository.AuthRepository
import sg.weltevio.next.data.repository.DiaryRepository
import sg.weltevio.next.data.repository.FriendRepository
import sg.weltevio.next.domain.model.Diary
import sg.weltevio.next.domain.model.User

@Composable
internal fun RemoveFriendConfirmButton(
    haptic: HapticFeedback,
    hapticEnabled: Boolean,
    scope: CoroutineScope,
    friendRepository: FriendRepository,
    userOid: String,
    context: Context,
    user: MutableState<User?>,
    diaries: MutableState<List<Diary>>,
    isLoading: MutableState<Boolean>,
    hasVisibleCollections: MutableState<Boolean>,
    diaryRepository: DiaryRepository,
    authRepository: AuthRepository,
    requestedDiaryCount: MutableState<Int>,
    showRemoveFriendConfirm: MutableState<Boolean>,
    hasMore: MutableState<Boolean>,
    isLoadMoreLoading: MutableState<Boolean>,
    pageSize: Int
) {
    TextButton(
        onClick = {
            triggerProfileHaptic(haptic, hapticEnabled)
            showRemoveFriendConfirm.value = false
            scope.launch {
                // The outcome comes back as a Kotlin Result, which is checked twice below: once
                // for success and once for an exception.
                val result = friendRepository.removeFriend(userOid)
                if (result.isSuccess) {
                    Toast
                        .makeText(context, "已解除好友关系", Toast.LENGTH_SHORT)
                        .show()
                    // Reload the profile so the changed friendship is reflected
                    loadData(
                        scope = scope,
                        user = user,
                        diaries = diaries,
                        hasMore = hasMore,
                        isLoadMoreLoading = isLoadMoreLoading,
                        authRepository = authRepository,
                        userOid = userOid,
                        diaryRepository = diaryRepository,
                        isLoading = isLoading,
                        hasVisibleCollections = hasVisibleCollections,
                        pageSize = pageSize,
                        requestedDiaryCount = requestedDiaryCount,
                        context = context
                    )
                }
                // A successful Result yields null here, so for any single Result only one of the
                // two toasts is shown.
                val error = result.exceptionOrNull()
                if (error != null) {
                    Toast
                        .makeText(context, "解除好友失败: ${error.message}", Toast.LENGTH_SHORT)
                        .show()
                }
            }
        }
    ) {
        Text(
            text = "确定",
            fontFamily = sg.weltevio.next.ui.theme.wqyMicrohei
        )
    }
}
