/*
 * Shows the settings-entry sheet with three tappable rows: one starts the image-picker check, one
 * navigates to settings, and one only closes the sheet. Each row's click handler first calls
 * triggerProfileHaptic with the haptic flag and then writes false to showSettingsEntrySheet. The
 * sheet is therefore dismissed before the picker check or the navigation runs. The picker row is
 * disabled while isUploadingProfileBackground is true. State is shared with the caller only
 * through the passed MutableState objects.
 */
package sg.weltevio.next.ui.screens

import android.content.Context
import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Photo
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.unit.dp

/** 我的页设置底栏内容：头像/主页背景 */
class MyProfileSheetContent(
    private val haptic: HapticFeedback,
    private val hapticEnabled: Boolean,
    private val context: android.content.Context,
    private val homePickerLauncher: ManagedActivityResultLauncher<Intent, androidx.activity.result.ActivityResult>,
    private val profilePickerLauncher: ManagedActivityResultLauncher<Intent, androidx.activity.result.ActivityResult>,
    private val onNavigateToSettings: () -> Unit,
    private val isUploadingProfileBackground: MutableState<Boolean>,
    private val showSettingsEntrySheet: MutableState<Boolean>,
    private val pendingPickerForHome: MutableState<Boolean>,
    private val showImagePermissionPurposeDialog: MutableState<Boolean>
) {
    @Composable
    fun ColumnScope.Content() {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = 12.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Only the first row uses this flag; the other two rows stay clickable during an
            // upload.
            val enabled = !isUploadingProfileBackground.value
            // The remember keys leave out the MutableState fields. The lambda holds references to
            // those state objects, so its writes still reach the current state.
            val onChangeHome = remember(haptic, hapticEnabled, context, homePickerLauncher, profilePickerLauncher) {
                {
                    triggerProfileHaptic(haptic, hapticEnabled)
                    showSettingsEntrySheet.value = false
                    // Both launchers, pendingPickerForHome and the permission-dialog state are
                    // handed to checkAndOpenPicker, with false as the last argument. The launchers
                    // are used only through this call.
                    checkAndOpenPicker(
                        context,
                        homePickerLauncher,
                        profilePickerLauncher,
                        pendingPickerForHome,
                        showImagePermissionPurposeDialog,
                        false
                    )
                }
            }
            ListItem(
                headlineContent = { Text("更换我的页面头像") },
                modifier = Modifier.clickable(enabled = enabled, onClick = onChangeHome),
                leadingContent = { Icon(Icons.Rounded.Photo, contentDescription = null) }
            )
            val onNavigateSettingsAction = remember(haptic, hapticEnabled, onNavigateToSettings) {
                {
                    triggerProfileHaptic(haptic, hapticEnabled)
                    // Closing the sheet before calling onNavigateToSettings means the sheet's
                    // state is already false when navigation starts.
                    showSettingsEntrySheet.value = false
                    onNavigateToSettings()
                }
            }
            ListItem(
                headlineContent = { Text("设置") },
                modifier = Modifier.clickable(onClick = onNavigateSettingsAction),
                leadingContent = { Icon(Icons.Rounded.Settings, contentDescription = null) }
            )
            // This row has no icon and does nothing beyond the haptic call and closing the sheet.
            val onSettings2 = remember(haptic, hapticEnabled) {
                {
                    triggerProfileHaptic(haptic, hapticEnabled)
                    showSettingsEntrySheet.value = false
                }
            }
            ListItem(
                headlineContent = { Text("设置2") },
                modifier = Modifier.clickable(onClick = onSettings2)
            )
        }
    }
}
