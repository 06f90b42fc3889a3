/*
 * Builds the action list shown inside a diary card's bottom-sheet menu, with one ListItem for each
 * available action and a trailing cancel row. The class only holds inputs: optional callbacks,
 * feature flags and MutableState holders owned by the caller. Content reads those inputs and
 * writes back into the same states. Each row's click handler is remembered, so it is rebuilt only
 * when its keys change. Most rows either call a callback with diary.oid or raise a state flag that
 * the caller uses to open a follow-up sheet or dialog, so the menu's results travel through shared
 * state rather than return values.
 */
package sg.weltevio.next.ui.components

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.outlined.PushPin
import androidx.compose.material.icons.outlined.Shield
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import sg.weltevio.next.R
import sg.weltevio.next.data.repository.DiaryRepository
import sg.weltevio.next.domain.model.Diary
import sg.weltevio.next.domain.model.DiaryAudience
import sg.weltevio.next.domain.model.DiaryCollectionPage
import sg.weltevio.next.ui.screens.triggerProfileHaptic

/**
 * Bottom sheet body of the [DiaryCard] menu. Every entry triggers haptic feedback
 * and closes the menu before running its action.
 */
internal class DiaryCardSheetContent(
    val isPublic: Boolean,
    val diary: Diary,
    val onUnpin: ((String) -> Unit)?,
    val haptic: HapticFeedback,
    val hapticEnabled: Boolean,
    val showMenu: MutableState<Boolean>,
    val onPin: ((String) -> Unit)?,
    val onEdit: ((String) -> Unit)?,
    val isPro: Boolean,
    val onChangeAudience: ((String, DiaryAudience) -> Unit)?,
    val canManageCollection: Boolean,
    val collectionRepository: DiaryRepository?,
    val scope: CoroutineScope,
    val context: Context,
    val onDelete: ((String) -> Unit)?,
    val showEditInfoSheet: MutableState<Boolean>,
    val showAudienceSheet: MutableState<Boolean>,
    val selectedCollectionOids: MutableState<Set<String>>,
    val initialCollectionOids: MutableState<Set<String>>,
    val collectionPage: MutableState<DiaryCollectionPage?>,
    val showCollectionSheet: MutableState<Boolean>,
    val showDeleteConfirmDialog: MutableState<Boolean>
) {
    /**
     * Content is declared on ColumnScope, so it is called from inside the sheet's column, yet it
     * lays out its own full-width Column with 12 dp bottom padding. Rows appear in a fixed order:
     * pin or unpin, edit, audience, collections, delete, cancel.
     */
    @Composable
    fun ColumnScope.Content() {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = 12.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
        // Pinning is offered only for public diaries. The current pin state picks the single row
        // that is shown: a public, unpinned diary with onPin set shows the pin row and never the
        // unpin row. A null callback hides its row entirely.
        if (isPublic) {
            if (diary.isPinned) {
                if (onUnpin != null) {
                    // Keying on diary rebuilds the lambda when the card is bound to another diary,
                    // so the oid passed to onUnpin belongs to the current diary rather than one
                    // captured earlier.
                    val onClick = remember(haptic, hapticEnabled, showMenu, onUnpin, diary) {
                        {
                            triggerProfileHaptic(haptic, hapticEnabled)
                            showMenu.value = false
                            onUnpin(diary.oid)
                        }
                    }
                    ListItem(
                        headlineContent = { Text(stringResource(R.string.btn_unpin_diary)) },
                        modifier = Modifier.clickable(onClick = onClick),
                        leadingContent = {
                            Icon(Icons.Outlined.PushPin, contentDescription = stringResource(R.string.btn_unpin_diary))
                        }
                    )
                }
            } else {
                if (onPin != null) {
                    val onClick = remember(haptic, hapticEnabled, showMenu, onPin, diary) {
                        {
                            triggerProfileHaptic(haptic, hapticEnabled)
                            showMenu.value = false
                            onPin(diary.oid)
                        }
                    }
                    ListItem(
                        headlineContent = { Text(stringResource(R.string.btn_pin_diary)) },
                        modifier = Modifier.clickable(onClick = onClick),
                        leadingContent = {
                            Icon(Icons.Outlined.PushPin, contentDescription = stringResource(R.string.btn_pin_diary))
                        }
                    )
                }
            }
        }
        if (onEdit != null) {
            // isPro is a key because the branch below reads it. If the value changes while the
            // sheet is composed, the lambda is rebuilt and the next tap takes the new path.
            val onClick = remember(haptic, hapticEnabled, showMenu, isPro, onEdit, diary) {
                {
                    triggerProfileHaptic(haptic, hapticEnabled)
                    showMenu.value = false
                    // Editing is a Pro feature; others get the info sheet instead.
                    if (isPro) {
                        onEdit(diary.oid)
                    } else {
                        showEditInfoSheet.value = true
                    }
                }
            }
            ListItem(
                headlineContent = { Text(stringResource(R.string.btn_edit_diary)) },
                modifier = Modifier.clickable(onClick = onClick),
                leadingContent = {
                    Icon(
                        Icons.Default.Edit,
                        contentDescription = stringResource(R.string.btn_edit_diary)
                    )
                }
            )
        }
        // onChangeAudience is never invoked here; its presence only decides whether the row
        // exists. The tap only raises showAudienceSheet, which the caller reads.
        if (onChangeAudience != null) {
            val onClick = remember(haptic, hapticEnabled, showMenu) {
                {
                    triggerProfileHaptic(haptic, hapticEnabled)
                    showMenu.value = false
                    showAudienceSheet.value = true
                }
            }
            ListItem(
                headlineContent = { Text(stringResource(R.string.btn_change_audience)) },
                modifier = Modifier.clickable(onClick = onClick),
                leadingContent = {
                    Icon(Icons.Outlined.Shield, contentDescription = stringResource(R.string.btn_change_audience))
                }
            )
        }
        // Unlike the callback-gated rows, this row is gated by a flag. The tap clears the menu
        // flag and then hands the shared collection states and the nullable repository to
        // openCollectionSheet, along with the scope and context it may use.
        if (canManageCollection) {
            val onClick = remember(
                haptic, hapticEnabled, showMenu, diary, collectionRepository, scope, context
            ) {
                {
                    triggerProfileHaptic(haptic, hapticEnabled)
                    showMenu.value = false
                    openCollectionSheet(
                        diary = diary,
                        selectedCollectionOids = selectedCollectionOids,
                        initialCollectionOids = initialCollectionOids,
                        collectionPage = collectionPage,
                        showCollectionSheet = showCollectionSheet,
                        collectionRepository = collectionRepository,
                        scope = scope,
                        context = context
                    )
                }
            }
            // The headline and leading icon come from collectionHeadline and collectionLeading,
            // both of which receive the diary, so the row's label and icon can depend on it.
            ListItem(
                headlineContent = {
                    collectionHeadline(diary)
                },
                modifier = Modifier.clickable(onClick = onClick),
                leadingContent = {
                    collectionLeading(diary)
                }
            )
        }
        // Deletion takes a confirmation step: the tap only raises showDeleteConfirmDialog, and
        // onDelete is not called here. Its being non-null merely makes the row visible.
        if (onDelete != null) {
            val onClick = remember(haptic, hapticEnabled, showMenu) {
                {
                    triggerProfileHaptic(haptic, hapticEnabled)
                    showMenu.value = false
                    showDeleteConfirmDialog.value = true
                }
            }
            ListItem(
                headlineContent = { Text(stringResource(R.string.btn_delete_diary)) },
                modifier = Modifier.clickable(onClick = onClick),
                leadingContent = {
                    Icon(
                        Icons.Default.Delete,
                        contentDescription = stringResource(R.string.btn_delete_diary)
                    )
                }
            )
        }
        // The cancel row is always present and only closes the menu. The sheet therefore stays
        // dismissible even when every other row is hidden, for example a non-public diary with all
        // callbacks null and canManageCollection false.
        val onClick = remember(haptic, hapticEnabled, showMenu) {
            {
                triggerProfileHaptic(haptic, hapticEnabled)
                showMenu.value = false
            }
        }
        ListItem(
            headlineContent = { Text(stringResource(R.string.dialog_cancel)) },
            modifier = Modifier.clickable(onClick = onClick)
        )
        }
    }
}
