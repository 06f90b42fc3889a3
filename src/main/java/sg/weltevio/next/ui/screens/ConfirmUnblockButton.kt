/*
 * Renders the confirming action of the unblock prompt. A tap fires the profile haptic, clears
 * showUnblockConfirm, and passes every repository, state holder and the page size on to
 * submitUnblock, together with the scope to launch in. Apart from haptic and hapticEnabled, the
 * button itself reads only isUnblocking, which it uses to disable itself.
 */
package sg.weltevio.next.ui.screens

import android.content.Context
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.res.stringResource
import kotlinx.coroutines.CoroutineScope
import sg.weltevio.next.R
import sg.weltevio.next.data.repository.AuthRepository
import sg.weltevio.next.data.repository.ChatRepository
import sg.weltevio.next.data.repository.DiaryRepository
import sg.weltevio.next.domain.model.Diary
import sg.weltevio.next.domain.model.User

/**
 * Most parameters are taken only to pass them through. The MutableState holders go over as holders
 * rather than values, so anything submitUnblock writes into them lands directly in the caller's
 * state.
 */
@Composable
internal fun ConfirmUnblockButton(
    haptic: HapticFeedback,
    hapticEnabled: Boolean,
    scope: CoroutineScope,
    chatRepository: ChatRepository,
    userOid: String,
    context: Context,
    user: MutableState<User?>,
    diaries: MutableState<List<Diary>>,
    isLoading: MutableState<Boolean>,
    hasVisibleCollections: MutableState<Boolean>,
    diaryRepository: DiaryRepository,
    authRepository: AuthRepository,
    requestedDiaryCount: MutableState<Int>,
    showUnblockConfirm: MutableState<Boolean>,
    isUnblocking: MutableState<Boolean>,
    hasMore: MutableState<Boolean>,
    isLoadMoreLoading: MutableState<Boolean>,
    pageSize: Int
) {
    // While isUnblocking is true the button is disabled, which blocks a second submission for as
    // long as that flag stays set. showUnblockConfirm is cleared before submitUnblock is called,
    // so it ends up false whatever the submission's outcome. The label is the common_sure string
    // with a question mark appended.
    TextButton(
        onClick = {
            triggerProfileHaptic(haptic, hapticEnabled)
            showUnblockConfirm.value = false
            submitUnblock(
                scope = scope,
                chatRepository = chatRepository,
                userOid = userOid,
                context = context,
                user = user,
                diaries = diaries,
                isLoading = isLoading,
                hasVisibleCollections = hasVisibleCollections,
                diaryRepository = diaryRepository,
                authRepository = authRepository,
                requestedDiaryCount = requestedDiaryCount,
                isUnblocking = isUnblocking,
                hasMore = hasMore,
                isLoadMoreLoading = isLoadMoreLoading,
                pageSize = pageSize
            )
        },
        enabled = !isUnblocking.value,
        content = { Text(stringResource(R.string.common_sure) + "?") })
}
