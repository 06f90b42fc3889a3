/*
 * Builds the overflow menu of a diary detail screen as a column of list items whose click handlers
 * drive state the caller owns. Each handler plays a haptic if ThemeStore allows it, hides the menu
 * by clearing showMenu, and then opens a sheet or dialog through a MutableState flag, launches the
 * edit activity, or runs a repository call in the given scope. Pin and unpin appear only for
 * public diaries. After either call succeeds, the stored diary row is read back and copied into
 * diaryInfo, so the screen shows the repository's pin state. Apart from its remembered lambdas,
 * the menu keeps no state of its own.
 */
package sg.weltevio.next.ui.screens

import android.content.Context
import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.DeleteForever
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.Groups
import androidx.compose.material.icons.outlined.Visibility
import androidx.compose.material.icons.outlined.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import sg.weltevio.next.R
import sg.weltevio.next.data.local.ThemeStore
import sg.weltevio.next.data.repository.DiaryRepository
import sg.weltevio.next.domain.model.Diary
import sg.weltevio.next.domain.model.DiaryCollectionPage
import sg.weltevio.next.domain.model.DiaryInfo

/**
 * Every MutableState parameter is an output: the handlers set it, and the caller watches it to
 * show the matching sheet or dialog, or to close the menu.
 */
@Composable
internal fun DiaryDetailMenuContent(
    isPublic: Boolean,
    isPinned: Boolean,
    haptic: HapticFeedback,
    scope: CoroutineScope,
    diaryRepository: DiaryRepository,
    diaryOid: String,
    diaryInfo: MutableState<DiaryInfo?>,
    context: Context,
    isPro: Boolean,
    editDiaryLauncher: ManagedActivityResultLauncher<android.content.Intent, ActivityResult>,
    showMenu: MutableState<Boolean>,
    showEditInfoSheet: MutableState<Boolean>,
    showAudienceSheet: MutableState<Boolean>,
    socialEnabled: State<Boolean>,
    selectedCollectionOids: MutableState<Set<String>>,
    initialCollectionOids: MutableState<Set<String>>,
    collectionPage: MutableState<DiaryCollectionPage?>,
    showCollectionSheet: MutableState<Boolean>,
    showDeleteConfirmDialog: MutableState<Boolean>,
) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(bottom = 12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // A private diary gets neither pin item. For a public one, isPinned picks which one of the
        // two items is shown.
        if (isPublic) {
            if (isPinned) {
                // The lambda is rebuilt only when a listed key changes. It reads ThemeStore and
                // the states' values when clicked, so it sees their current values rather than
                // ones captured earlier.
                val onUnpin: () -> Unit = remember(haptic, scope, diaryRepository, diaryOid, diaryInfo, context) {
                    {
                        triggerProfileHaptic(haptic, ThemeStore.hapticEnabled.value)
                        showMenu.value = false
                        // The menu closes at once, before the suspend call finishes, so a slow or
                        // failing unpin gives no feedback beyond the toast below.
                        scope.launch {
                            try {
                                // getOrThrow turns a failed Result into an exception, so diaryInfo
                                // changes only when the unpin succeeded.
                                diaryRepository.unpinDiary(diaryOid).getOrThrow()
                                // The stored row is read back instead of flipping a local flag, so
                                // the shown state matches what the repository wrote. If diaryInfo
                                // is null or no row is stored, diaryInfo keeps its current value.
                                diaryInfo.value = decryptDiaryInfoMetadata(
                                    diaryInfo.value,
                                    diaryRepository.getLocalDiaryInfo(diaryOid)
                                )
                            } catch (e: Exception) {
                                // The exception's message is shown if it has one; otherwise the
                                // generic unknown-error string is shown.
                                android.widget.Toast.makeText(context, e.message ?: context.getString(R.string.error_unknown), android.widget.Toast.LENGTH_SHORT).show()
                            }
                        }
                    }
                }
                ListItem(
                    headlineContent = { Text(stringResource(R.string.unpin_from_top)) },
                    modifier = Modifier.clickable(onClick = onUnpin),
                    leadingContent = { Icon(imageVector = Icons.Outlined.VisibilityOff, contentDescription = stringResource(R.string.unpin_from_top)) },
                )
            } else {
                // Mirrors onUnpin but calls pinDiary, with the same success-only refresh and toast
                // on failure.
                val onPin: () -> Unit = remember(haptic, scope, diaryRepository, diaryOid, diaryInfo, context) {
                    {
                        triggerProfileHaptic(haptic, ThemeStore.hapticEnabled.value)
                        showMenu.value = false
                        scope.launch {
                            try {
                                diaryRepository.pinDiary(diaryOid).getOrThrow()
                                diaryInfo.value = decryptDiaryInfoMetadata(
                                    diaryInfo.value,
                                    diaryRepository.getLocalDiaryInfo(diaryOid)
                                )
                            } catch (e: Exception) {
                                android.widget.Toast.makeText(context, e.message ?: context.getString(R.string.error_unknown), android.widget.Toast.LENGTH_SHORT).show()
                            }
                        }
                    }
                }
                ListItem(
                    headlineContent = { Text(stringResource(R.string.pin_to_top)) },
                    modifier = Modifier.clickable(onClick = onPin),
                    leadingContent = { Icon(imageVector = Icons.Outlined.Visibility, contentDescription = stringResource(R.string.pin_to_top)) },
                )
            }
        }
        // isPro decides the path. When true, EditDiaryActivity opens through the caller's
        // launcher, and the result goes to that launcher's callback, not back here. When false,
        // only the edit-info sheet flag is raised.
        val onEdit = remember(haptic, isPro, editDiaryLauncher, context, diaryOid) {
            {
                triggerProfileHaptic(haptic, ThemeStore.hapticEnabled.value)
                showMenu.value = false
                if (isPro) {
                    editDiaryLauncher.launch(EditDiaryActivity.createIntent(context, diaryOid))
                } else {
                    showEditInfoSheet.value = true
                }
            }
        }
        ListItem(
            headlineContent = { Text(text = stringResource(R.string.edit_info)) },
            modifier = Modifier.clickable(onClick = onEdit),
            leadingContent = { Icon(imageVector = Icons.Outlined.Edit, contentDescription = stringResource(R.string.edit_info)) },
        )
        // Keyed only on haptic, because the lambda just flips caller-owned flags that it reads
        // when clicked.
        val onAudience = remember(haptic) {
            {
                triggerProfileHaptic(haptic, ThemeStore.hapticEnabled.value)
                showMenu.value = false
                showAudienceSheet.value = true
            }
        }
        ListItem(
            headlineContent = { Text(text = stringResource(R.string.set_audience)) },
            modifier = Modifier.clickable(onClick = onAudience),
            leadingContent = { Icon(imageVector = Icons.Outlined.Groups, contentDescription = stringResource(R.string.set_audience)) },
        )
        // socialEnabled is read during composition, so changing it recomposes the menu and adds or
        // removes the collections item.
        if (socialEnabled.value) {
            val onCollections = remember(haptic, diaryInfo, scope, diaryRepository, context) {
                {
                    triggerProfileHaptic(haptic, ThemeStore.hapticEnabled.value)
                    showMenu.value = false
                    // The selection, initial selection, page and sheet-visibility states are
                    // handed over for openCollectionSheet to fill in, and the caller's scope and
                    // repository are passed along with them.
                    openCollectionSheet(
                        diaryInfo,
                        selectedCollectionOids,
                        initialCollectionOids,
                        collectionPage,
                        showCollectionSheet,
                        scope,
                        diaryRepository,
                        context,
                    )
                }
            }
            // The label and icon are built from diaryInfo, so they update when pin or collection
            // changes replace its value.
            ListItem(
                headlineContent = { DiaryCollectionLabel(diaryInfo) },
                modifier = Modifier.clickable(onClick = onCollections),
                leadingContent = { DiaryCollectionIcon(diaryInfo) },
            )
        }
        // Delete only raises the confirmation flag; no repository call happens from this menu.
        val onDelete = remember(haptic) {
            {
                triggerProfileHaptic(haptic, ThemeStore.hapticEnabled.value)
                showMenu.value = false
                showDeleteConfirmDialog.value = true
            }
        }
        ListItem(
            headlineContent = { Text(stringResource(R.string.delete)) },
            modifier = Modifier.clickable(onClick = onDelete),
            leadingContent = { Icon(imageVector = Icons.Outlined.DeleteForever, contentDescription = stringResource(R.string.delete)) },
        )
        // Close has no leading icon and only hides the menu after the haptic.
        val onClose = remember(haptic) {
            {
                triggerProfileHaptic(haptic, ThemeStore.hapticEnabled.value)
                showMenu.value = false
            }
        }
        ListItem(
            headlineContent = { Text(stringResource(R.string.close)) },
            modifier = Modifier.clickable(onClick = onClose),
        )
    }
}

/**
 * Reads the diary's stored row, which pinDiary and unpinDiary update; null when none is stored.
 */
private suspend fun DiaryRepository.getLocalDiaryInfo(diaryOid: String): Diary? =
    diaryDao.getDiaryByOid(diaryOid)

/**
 * Puts the stored diary into the shown info and keeps its likes and comments. With no info shown
 * or no stored row, the info stays as it is.
 */
private fun decryptDiaryInfoMetadata(info: DiaryInfo?, storedDiary: Diary?): DiaryInfo? =
    if (info != null && storedDiary != null) info.copy(diary = storedDiary) else info
