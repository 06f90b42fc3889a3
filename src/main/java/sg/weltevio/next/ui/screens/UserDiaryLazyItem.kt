/*
 * Renders one diary row of a lazy list and starts loading the next page when the row is near the
 * end of the list. The class holds the screen's shared state holders, repositories and callbacks,
 * and its invoke operator is called once per row with an index into items. For each row it
 * remembers handler objects built from those dependencies and passes them to UserDiaryItem. Social
 * actions follow socialEnabled. When the row's diary is among the last five entries of
 * diaries.value, no load is running and hasMore is true, a remembered LoadMoreDiaries is run as a
 * SideEffect after composition.
 */
package sg.weltevio.next.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import sg.weltevio.next.data.repository.AuthRepository
import sg.weltevio.next.data.repository.ChatRepository
import sg.weltevio.next.data.repository.DiaryRepository
import sg.weltevio.next.domain.model.Diary
import sg.weltevio.next.domain.model.User

// Lazy diary row plus prefetch side effect.
internal class UserDiaryLazyItem(
    private val items: List<Diary>,
    private val avatarVerticalOffset: Float,
    private val user: MutableState<User?>,
    private val diaries: MutableState<List<Diary>>,
    private val coroutineScope: CoroutineScope,
    private val isLoading: MutableState<Boolean>,
    private val hasVisibleCollections: MutableState<Boolean>,
    private val diaryRepository: DiaryRepository,
    private val userOid: String,
    private val authRepository: AuthRepository,
    private val requestedDiaryCount: MutableState<Int>,
    private val context: Context,
    private val onNavigateToDiaryDetail: (String) -> Unit,
    private val chatRepository: ChatRepository,
    private val reportDiary: MutableState<Diary?>,
    private val showReportDialog: MutableState<Boolean>,
    private val socialEnabled: State<Boolean>,
    private val isLoadMoreLoading: MutableState<Boolean>,
    private val hasMore: MutableState<Boolean>,
    private val pageSize: Int,
) {
    /**
     * As an operator, an instance is called like a function with the row's scope and index.
     */
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // The index must fall inside items, or this throws IndexOutOfBoundsException.
        val diary = items[index]
        // The negative offset lifts the row upward by avatarVerticalOffset dp, and the 8 dp top
        // padding then pushes its content back down.
        Box(
            modifier = Modifier
                .offset(y = (-avatarVerticalOffset).dp)
                .padding(top = 8.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            // Each remember block rebuilds its object only when one of its keys changes, so the
            // same handler is kept across recompositions.
            val openDiaryDetail = remember(diaryRepository, onNavigateToDiaryDetail) {
                DiaryDetailOpener(diaryRepository, onNavigateToDiaryDetail)
            }
            val startChat = remember(
                coroutineScope,
                chatRepository,
                userOid,
                context,
                user,
                diaries,
            ) {
                ChatStarter(coroutineScope, chatRepository, userOid, context, user, diaries)
            }
            // This is a second DiaryDetailOpener built from the same keys as openDiaryDetail, and
            // it serves row clicks.
            val viewDiaryDetail = remember(diaryRepository, onNavigateToDiaryDetail) {
                DiaryDetailOpener(diaryRepository, onNavigateToDiaryDetail)
            }
            val userAction = remember(coroutineScope, context, user) {
                UserActionHandler(coroutineScope, context, user)
            }
            // Without keys, the first ReportHandler is kept for as long as the row stays composed.
            val reportAction = remember {
                ReportHandler(reportDiary, showReportDialog)
            }
            UserDiaryItem(
                diary = diary,
                onNavigateToDiaryDetail = openDiaryDetail,
                onUseDiary = startChat,
                onDiaryClick = viewDiaryDetail,
                onUserAction = userAction,
                onReportDiary = reportAction,
                enableSocialActions = socialEnabled.value,
            )
        }

        // Load the next page once one of the last five diaries is composed
        if (diaries.value.indexOf(diary) >= diaries.value.size - 5 &&
            !isLoadMoreLoading.value &&
            hasMore.value
        ) {
            // hasMore, isLoadMoreLoading and pageSize are not keys, so changes to them do not
            // rebuild this instance. For example, with 20 diaries the condition above holds for
            // indexes 15 to 19. A diary missing from diaries.value gives an index of -1, which
            // passes the check only when the list has fewer than five entries.
            val loadMore = remember(
                user,
                diaries,
                coroutineScope,
                isLoading,
                hasVisibleCollections,
                diaryRepository,
                userOid,
                authRepository,
                requestedDiaryCount,
                context,
            ) {
                LoadMoreDiaries(
                    coroutineScope = coroutineScope,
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
                    context = context,
                )
            }
            // SideEffect runs after every successful composition while the condition holds. Only
            // the isLoadMoreLoading and hasMore checks above stop it from being launched again.
            SideEffect(loadMore)
        }
    }
}
