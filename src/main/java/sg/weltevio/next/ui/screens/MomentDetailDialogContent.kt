/*
 * Hosts the moment detail content and, when it is composed inside a Compose dialog window,
 * prepares that window before handing every parameter on to DetailSurface unchanged. The setup
 * makes the window draw edge to edge, tints both system bars with the background colour, matches
 * the bar icon contrast to the app's dark setting and stops keyboard resizing. It runs in a
 * DisposableEffect keyed on the window, background colour and dark flag, so it is reapplied
 * whenever any of them changes. Each time the effect is disposed, the previous soft input mode is
 * restored.
 */
package sg.weltevio.next.ui.screens

import android.content.Context
import android.view.WindowManager
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.window.DialogWindowProvider
import androidx.core.view.WindowCompat
import kotlinx.coroutines.CoroutineScope
import sg.weltevio.next.data.repository.ChatRepository
import sg.weltevio.next.data.repository.DiaryRepository
import sg.weltevio.next.data.repository.StickerRepository
import sg.weltevio.next.domain.model.Moment

@Composable
internal fun MomentDetailDialogContent(
    backgroundColor: Color,
    isAppDark: Boolean,
    modifier: Modifier,
    contentAlpha: Float,
    pagerState: PagerState,
    tourLocksPaging: Boolean,
    detailMoments: MutableState<List<Moment>>,
    showInteraction: Boolean,
    likedStates: SnapshotStateMap<String, Boolean>,
    canRefill: Boolean,
    feedAdTouchActive: MutableState<Boolean>,
    onRefillActiveChanged: (Boolean) -> Unit,
    scope: CoroutineScope,
    diaryRepository: DiaryRepository,
    onMomentsAppended: (List<Moment>) -> Unit,
    onDismiss: () -> Unit,
    confirmedLikedStates: SnapshotStateMap<String, Boolean>,
    chatRepository: ChatRepository,
    stickerRepository: StickerRepository,
    onLikeUpdated: (Moment, Boolean) -> Unit,
    onNavigateToUserProfile: (String) -> Unit,
    asDialog: Boolean,
    refillState: MutableState<MomentRefillUiState>,
    quotaDialogState: MutableState<MomentRefillQuotaDialogState?>,
    likedMomentOids: MutableState<Set<String>>,
    context: Context
) {
    // If the view's parent is not a DialogWindowProvider, the cast yields null. The window setup
    // below is then skipped, but DetailSurface is still drawn.
    val dialogWindow = (LocalView.current.parent as? DialogWindowProvider)?.window
    DisposableEffect(dialogWindow, backgroundColor, isAppDark) {
        // Read before any change so that onDispose can put back the mode the dialog had. It is
        // null when there is no window, and then nothing is restored.
        val originalSoftInputMode = dialogWindow?.attributes?.softInputMode
        dialogWindow?.let { window ->
            WindowCompat.setDecorFitsSystemWindows(window, false)
            window.statusBarColor = backgroundColor.toArgb()
            window.navigationBarColor = backgroundColor.toArgb()
            // With isAppDark false, the bars get a light appearance, which means dark icons over
            // the light background. A dark app gets light icons instead.
            WindowCompat.getInsetsController(window, window.decorView).isAppearanceLightStatusBars = !isAppDark
            WindowCompat.getInsetsController(window, window.decorView).isAppearanceLightNavigationBars = !isAppDark
            // Keeps the dialog window from resizing or panning when the soft keyboard opens.
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING)
        }
        // Restore the dialog window's soft input mode when leaving
        onDispose {
            if (dialogWindow != null) {
                originalSoftInputMode?.let { dialogWindow.setSoftInputMode(it) }
            }
        }
    }
    DetailSurface(
        modifier,
        contentAlpha,
        backgroundColor,
        pagerState,
        tourLocksPaging,
        detailMoments,
        showInteraction,
        likedStates,
        canRefill,
        feedAdTouchActive,
        isAppDark,
        onRefillActiveChanged,
        scope,
        diaryRepository,
        onMomentsAppended,
        onDismiss,
        confirmedLikedStates,
        chatRepository,
        stickerRepository,
        onLikeUpdated,
        onNavigateToUserProfile,
        asDialog,
        refillState,
        quotaDialogState,
        likedMomentOids,
        context
    )
}
