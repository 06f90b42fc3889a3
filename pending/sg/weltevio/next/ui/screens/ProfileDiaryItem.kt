/*
 * Renders one row of a profile diary lazy list from its index: it looks up the diary and any
 * visibility break at that position, draws a divider when one applies, then a padded DiaryCard.
 * Each callback comes from a factory function wrapped in remember, so it is rebuilt only when its
 * keys change. The three album paging states are constructor fields, so every row drawn by one
 * instance passes the same state objects to its album loader.
 */
package sg.weltevio.next.ui.screens

import android.content.Context

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import kotlinx.coroutines.CoroutineScope

import sg.weltevio.next.data.repository.DiaryRepository
import sg.weltevio.next.domain.model.Diary
import sg.weltevio.next.domain.model.DiaryImage
import sg.weltevio.next.domain.model.ProfileVisibility
import sg.weltevio.next.domain.model.User
import sg.weltevio.next.ui.components.DiaryCard

/** 渲染单条日记项（可见性分隔线 + DiaryCard） */
private class ProfileDiaryItem(
    private val items: List<Diary>,
    private val visibilityBreaks: Map<Int, ProfileVisibilityBreak>,
    private val visibility: ProfileVisibility?,
    private val onNavigateToPrivacySettings: () -> Unit,
    private val scope: CoroutineScope,
    private val diaryRepository: DiaryRepository,
    private val context: Context,
    private val user: State<User?>,
    private val onNavigateToDiaryDetail: (Diary) -> Unit,
    private val socialEnabled: State<Boolean>,
    private val pagedAlbumImages: MutableState<List<DiaryImage>>,
    private val hasLoadedAlbumPage: MutableState<Boolean>,
    private val albumTotalCount: MutableIntState
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        // The index must be within items; an index past the end throws rather than drawing an
        // empty row.
        val diary = items[index]
        // Breaks are keyed by list position, so a break stored at 5 puts a divider above the sixth
        // diary only.
        val pvb = visibilityBreaks[index]
        // A null visibility hides the divider even when a break exists for this index.
        if (visibility != null && pvb != null) {
            ProfileVisibilityDivider(pvb, onNavigateToPrivacySettings)
        }
        Box(modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) {
            DiaryCard(
                diary = diary,
                onLoadAlbumPage = remember(scope, diaryRepository, diary, context) {
                    diaryAlbumPageLoader(
                        scope, diaryRepository, diary, context, pagedAlbumImages, hasLoadedAlbumPage, albumTotalCount
                    )
                },
                onDiaryAction = remember(scope, diaryRepository, context) {
                    diaryActionHandler(scope, diaryRepository, context)
                },
                onMessage = remember(context) { diaryMessageHandler(context) },
                isPro = user.value?.isPro == true,
                onDelete = remember(scope, diaryRepository, context) {
                    diaryDeleteHandler(scope, diaryRepository, context)
                },
                onEdit = remember(scope, diaryRepository, context) {
                    diaryEditHandler(scope, diaryRepository, context)
                },
                onUpdateUser = remember(scope, context, user) { userUpdateHandler(scope, context, user) },
                onOpenDetail = remember(onNavigateToDiaryDetail, diary) {
                    diaryDetailOpener(onNavigateToDiaryDetail, diary)
                },
                socialEnabled = socialEnabled.value,
                diaryRepository = diaryRepository
            )
        }
    }
}
