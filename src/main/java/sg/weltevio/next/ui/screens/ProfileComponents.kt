/*
 * Profile-screen Compose pieces: a full-screen avatar viewer dialog, a tappable stat cell, an
 * edit-profile sheet and its name-colour swatch. Composables with tappable controls read the
 * haptic flag from ThemeStore.hapticEnabled during composition and pass it to
 * triggerProfileHaptic, which runs before most tap callbacks. The edit sheet keeps every field in
 * local remembered state and hands the values out only through onSave, so nothing here stores a
 * change itself. The gender choice is one-way: once the stored gender is "M" or "F" the chips are
 * replaced by read-only text, and a first-time pick must pass a confirmation dialog before onSave
 * is called.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.AddAPhoto
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.zIndex
import sg.weltevio.next.data.local.ThemeStore
import sg.weltevio.next.domain.model.User
import sg.weltevio.next.ui.components.AvatarWithFrame
import sg.weltevio.next.ui.components.ConfigureEdgeToEdgeDialogWindow
import sg.weltevio.next.ui.theme.ThemeRed
import sg.weltevio.next.ui.theme.wqyMicrohei

/**
 * Shared gate for profile haptics: plays a long-press pulse only when enabled is true, so callers
 * pass the setting they read at composition instead of checking it at every tap site.
 */
fun triggerProfileHaptic(
    haptic: HapticFeedback,
    enabled: Boolean,
) {
    if (enabled) {
        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
    }
}


@Composable
fun FullScreenAvatarDialog(
    user: User,
    isUploading: Boolean,
    onDismiss: () -> Unit,
    onChangeAvatar: (() -> Unit)? = null,
    onOpenAvatarFrames: (() -> Unit)? = null
) {
    val haptic = LocalHapticFeedback.current
    // Read once per composition; the click lambdas below capture this value, so a tap uses the
    // setting seen at the last recomposition.
    val hapticsEnabled = ThemeStore.hapticEnabled.value
    // While isUploading is true, back presses and outside taps are ignored, so the dialog cannot
    // close mid-upload. With usePlatformDefaultWidth false the window can fill the screen, and
    // with decorFitsSystemWindows false content can draw behind the system bars.
    Dialog(
        onDismissRequest = { if (!isUploading) onDismiss() },
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
            decorFitsSystemWindows = false
        )
    ) {
        // Bar flags follow the surface brightness: a white surface has luminance 1.0, which is at
        // least 0.5, so both flags are true; a near-black surface around 0.05 gives false for
        // both.
        val surfaceDialogLuminance = MaterialTheme.colorScheme.surface.luminance()
        val shouldUseLightStatusIcons = surfaceDialogLuminance >= 0.5f
        ConfigureEdgeToEdgeDialogWindow(
            lightStatusBars = shouldUseLightStatusIcons,
            lightNavigationBars = shouldUseLightStatusIcons,
        )
        // The whole backdrop is a dismiss target. Its clickable is disabled during upload,
        // matching the guarded onDismissRequest above.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(MaterialTheme.colorScheme.surface)
                .clickable(enabled = !isUploading) {
                    triggerProfileHaptic(haptic, hapticsEnabled)
                    onDismiss()
                },
            contentAlignment = Alignment.TopStart
        ) {
            // Back button
            if (!isUploading) {
                // Left out entirely during upload, so no dismiss path is visible then.
                // statusBarsPadding keeps it below the status bar, because the window draws edge
                // to edge. zIndex 1 draws it above the centred avatar box declared after it.
                IconButton(
                    onClick = {
                        triggerProfileHaptic(haptic, hapticsEnabled)
                        onDismiss()
                    },
                    modifier = Modifier
                        .align(Alignment.TopStart)
                        .statusBarsPadding()
                        .padding(16.dp)
                        .zIndex(1f)
                        .clip(CircleShape)
                        .background(MaterialTheme.colorScheme.surfaceContainerHigh)
                ) {
                    Icon(
                        imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                        contentDescription = "返回",
                        tint = MaterialTheme.colorScheme.onSurface
                    )
                }
            }

            // Avatar with Frame
            Box(
                modifier = Modifier
                    .align(Alignment.Center)
                    .clickable(
                        enabled = !isUploading && onChangeAvatar != null,
                        onClick = {
                            triggerProfileHaptic(haptic, hapticsEnabled)
                            onChangeAvatar?.invoke()
                        }
                    ),
                contentAlignment = Alignment.Center
            ) {
                // Drawn at a fixed 220dp. The plain border appears only when the user has no
                // avatarFrameId, so a frame and a border are never shown together. The wrapper
                // above is clickable only when not uploading and onChangeAvatar is non-null.
                AvatarWithFrame(
                    avatarPath = user.avatarPath,
                    displayName = user.displayName,
                    frameId = user.avatarFrameId,
                    size = 220.dp,
                    contentDescription = "Full Avatar",
                    showBorder = user.avatarFrameId == null
                )
            }

            // The action column appears only when there is something to show. With both callbacks
            // null and no upload, the screen holds just the avatar and the back button.
            // fillMaxWidth(0.68f) makes the buttons 68% of the screen width.
            if (onChangeAvatar != null || onOpenAvatarFrames != null || isUploading) {
                Column(
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .padding(bottom = 48.dp)
                        .fillMaxWidth(0.68f)
                        .zIndex(1f),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // During upload the change button is swapped for a disabled placeholder. Its
                    // disabled container colour equals the enabled one, so only the text tint
                    // changes and it keeps its shape and place.
                    if (isUploading) {
                        Button(
                            onClick = {},
                            modifier = Modifier.fillMaxWidth(),
                            enabled = false,
                            shape = RoundedCornerShape(24.dp),
                            colors = ButtonDefaults.buttonColors(
                                containerColor = MaterialTheme.colorScheme.surfaceContainerHigh,
                                contentColor = MaterialTheme.colorScheme.onSurface,
                                disabledContainerColor = MaterialTheme.colorScheme.surfaceContainerHigh,
                                disabledContentColor = MaterialTheme.colorScheme.onSurfaceVariant
                            ),
                        ) {
                            Icon(
                                imageVector = Icons.Default.Sync,
                                contentDescription = null,
                                modifier = Modifier.size(18.dp),
                            )
                            Spacer(modifier = Modifier.width(8.dp))
                            Text("处理中", fontFamily = wqyMicrohei, fontWeight = FontWeight.Bold)
                        }
                    } else if (onChangeAvatar != null) {
                        Button(
                            onClick = {
                                triggerProfileHaptic(haptic, hapticsEnabled)
                                onChangeAvatar()
                            },
                            modifier = Modifier.fillMaxWidth(),
                            shape = RoundedCornerShape(24.dp),
                            colors = ButtonDefaults.buttonColors(
                                containerColor = MaterialTheme.colorScheme.surfaceContainerHigh,
                                contentColor = MaterialTheme.colorScheme.onSurface,
                            ),
                        ) {
                            Icon(
                                imageVector = Icons.Default.AddAPhoto,
                                contentDescription = null,
                                modifier = Modifier.size(18.dp),
                            )
                            Spacer(modifier = Modifier.width(8.dp))
                            Text("更换头像", fontFamily = wqyMicrohei, fontWeight = FontWeight.Bold)
                        }
                    }

                    // Also hidden during upload, so an upload in progress leaves only the
                    // placeholder in the column, even when onOpenAvatarFrames is supplied.
                    if (!isUploading && onOpenAvatarFrames != null) {
                        Button(
                            onClick = {
                                triggerProfileHaptic(haptic, hapticsEnabled)
                                onOpenAvatarFrames()
                            },
                            modifier = Modifier.fillMaxWidth(),
                            shape = RoundedCornerShape(24.dp),
                            colors = ButtonDefaults.buttonColors(
                                containerColor = MaterialTheme.colorScheme.primary,
                                contentColor = MaterialTheme.colorScheme.onPrimary,
                            ),
                        ) {
                            Icon(
                                imageVector = Icons.Default.AutoAwesome,
                                contentDescription = null,
                                modifier = Modifier.size(18.dp),
                            )
                            Spacer(modifier = Modifier.width(8.dp))
                            Text("我的头像框", fontFamily = wqyMicrohei, fontWeight = FontWeight.Bold)
                        }
                    }
                }
            }
        }
    }
}

/**
 * count is shown as given, so callers format numbers themselves. The cell is tappable only when
 * onClick is non-null.
 */
@Composable
fun StatItem(count: String, label: String, onClick: (() -> Unit)? = null) {
    val haptic = LocalHapticFeedback.current
    val hapticsEnabled = ThemeStore.hapticEnabled.value
    // clickable comes before padding, so the touch and ripple area includes the 8dp padding; the
    // non-clickable branch keeps the same padding so both forms line up in a row.
    val modifier = if (onClick != null) {
        Modifier
            .clickable {
                triggerProfileHaptic(haptic, hapticsEnabled)
                onClick()
            }
            .padding(8.dp)
    } else {
        Modifier.padding(8.dp)
    }
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
        modifier = modifier
    ) {
        Text(
            text = count,
            color = MaterialTheme.colorScheme.onSurface,
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = wqyMicrohei
        )
        Text(
            text = label,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 12.sp,
            fontFamily = wqyMicrohei
        )
    }
}

/**
 * All field state is keyed on user?.oid, so switching to another user resets every field. The
 * gender and gender-visibility states are also keyed on the server values, so a refreshed user
 * replaces any local edit to them. Name and motto survive a refresh of the same user.
 */
@Composable
fun EditProfileSheetContent(
    user: User?,
    onSave: (
        name: String,
        motto: String,
        nameColorId: String?,
        gender: String,
        genderVisible: Boolean,
    ) -> Unit,
    onCancel: () -> Unit
) {
    val haptic = LocalHapticFeedback.current
    val hapticsEnabled = ThemeStore.hapticEnabled.value
    // A null user counts as non-Pro, so the colour picker stays hidden and onSave gets null for
    // the colour.
    val isPro = user?.isPro == true
    val userKey = user?.oid
    // With no user, fields start empty, gender starts as "U" and visibility starts as true.
    val nameState = remember(userKey) { mutableStateOf(user?.name ?: "") }
    val mottoState = remember(userKey) { mutableStateOf(user?.motto ?: "") }
    val genderVisibleState =
        remember(userKey, user?.genderVisible) { mutableStateOf(user?.genderVisible ?: true) }
    val genderState = remember(userKey, user?.gender) { mutableStateOf(user?.gender ?: "U") }
    // Locked only when the stored gender is exactly "M" or "F"; "U", null or any other code shows
    // the chips. The local pending choice never counts toward the lock.
    val adoptedGenderLocked = user?.gender == "M" || user?.gender == "F"
    // Not keyed, so an open confirmation survives a change of user; it is cleared only by the
    // dialog's own buttons.
    val showGenderConfirmDialog = remember { mutableStateOf(false) }
    // Any stored colour other than "black" starts as "red". For example, a nameColorId of null or
    // "blue" selects red.
    val nameColorState =
        remember(userKey, user?.nameColorId, isPro) {
            mutableStateOf(
                if (user?.nameColorId == "black") "black" else "red",
            )
        }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(24.dp)
            .navigationBarsPadding()
            .padding(bottom = 32.dp),
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.Top
    ) {
        Text(
            text = "编辑个人资料",
            fontSize = 20.sp,
            fontFamily = wqyMicrohei,
            fontWeight = FontWeight.Bold,
            color = MaterialTheme.colorScheme.onSurface
        )

        Spacer(modifier = Modifier.height(24.dp))

        OutlinedTextField(
            value = nameState.value,
            onValueChange = { nameState.value = it },
            label = { Text("昵称") },
            modifier = Modifier.fillMaxWidth(),
            singleLine = true
        )

        Spacer(modifier = Modifier.height(12.dp))
        // The locked text maps "M" to 男 and any other locked value, which can only be "F", to 女.
        if (adoptedGenderLocked) {
            Text(
                text = "性别：${if (user?.gender == "M") "男" else "女"}（不可修改）",
                fontFamily = wqyMicrohei,
            )
        } else {
            Text(
                "选择性别（保存后不可修改）",
                fontSize = 12.sp,
                fontFamily = wqyMicrohei,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Row(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Chips can set only "M" or "F". Tapping a selected chip leaves it selected, so
                // once picked the choice cannot go back to "U" in this sheet.
                listOf("M" to "男", "F" to "女").forEach { (value, label) ->
                    FilterChip(
                        selected = genderState.value == value,
                        onClick = { genderState.value = value },
                        label = { Text(label, fontFamily = wqyMicrohei) },
                    )
                }
            }
        }
        // The visibility switch appears only when a gender is stored or picked. With "U" it is
        // hidden, but its current value is still passed to onSave.
        if (genderState.value == "M" || genderState.value == "F") {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    "公开显示性别",
                    modifier = Modifier.weight(1f),
                    fontFamily = wqyMicrohei,
                )
                Switch(
                    checked = genderVisibleState.value,
                    onCheckedChange = { genderVisibleState.value = it },
                )
            }
            Text(
                "隐藏只影响他人看到的资料，不影响匹配筛选",
                fontSize = 12.sp,
                fontFamily = wqyMicrohei,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }

        Spacer(modifier = Modifier.height(16.dp))

        OutlinedTextField(
            value = mottoState.value,
            onValueChange = { mottoState.value = it },
            label = { Text("个人签名") },
            modifier = Modifier.fillMaxWidth(),
            maxLines = 3
        )

        // Only Pro users see the picker. The Save paths pass the colour only when isPro and null
        // otherwise, so a non-Pro save never carries a colour even if one is stored.
        if (isPro) {
            Spacer(modifier = Modifier.height(20.dp))
            Text(
                text = "名字颜色",
                fontSize = 14.sp,
                fontFamily = wqyMicrohei,
                fontWeight = FontWeight.Bold,
                color = MaterialTheme.colorScheme.onSurface
            )
            Spacer(modifier = Modifier.height(12.dp))
            Row(
                horizontalArrangement = Arrangement.spacedBy(16.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                NameColorOption(
                    label = "黑色",
                    color = Color(0xFF1C1C1E),
                    selected = nameColorState.value == "black",
                    onClick = {
                        triggerProfileHaptic(haptic, hapticsEnabled)
                        nameColorState.value = "black"
                    }
                )
                NameColorOption(
                    label = "红色",
                    color = ThemeRed,
                    selected = nameColorState.value == "red",
                    onClick = {
                        triggerProfileHaptic(haptic, hapticsEnabled)
                        nameColorState.value = "red"
                    }
                )
            }
        }

        Spacer(modifier = Modifier.height(32.dp))

        // Decides between confirming and saving. Stored "U" with a pending "F" opens the dialog.
        // Stored "M" saves at once with "M". Stored "U" with no chip picked saves at once with
        // "U". The haptic fires on both paths.
        Button(
            onClick = {
                triggerProfileHaptic(haptic, hapticsEnabled)
                if (!adoptedGenderLocked && genderState.value in listOf("M", "F")) {
                    showGenderConfirmDialog.value = true
                } else {
                    onSave(
                        nameState.value,
                        mottoState.value,
                        if (isPro) nameColorState.value else null,
                        genderState.value,
                        genderVisibleState.value,
                    )
                }
            },
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(12.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = MaterialTheme.colorScheme.primary,
                contentColor = MaterialTheme.colorScheme.onPrimary,
            )
        ) {
            Text("保存修改", fontFamily = wqyMicrohei)
        }
    }

    // Composed beside the sheet Column, not inside it. Confirm first hides the dialog and then
    // calls onSave with the same values the direct path would send. Dismiss or cancel only hides
    // it and keeps every edit, so Save can be pressed again.
    if (showGenderConfirmDialog.value) {
        AlertDialog(
            onDismissRequest = { showGenderConfirmDialog.value = false },
            title = { Text("确认性别") },
            text = {
                Text("将性别设置为${if (genderState.value == "M") "男" else "女"}后不可修改，以后仍可选择显示或隐藏。")
            },
            confirmButton = {
                Button(onClick = {
                    showGenderConfirmDialog.value = false
                    onSave(
                        nameState.value,
                        mottoState.value,
                        if (isPro) nameColorState.value else null,
                        genderState.value,
                        genderVisibleState.value,
                    )
                }) {
                    Text("确认", fontFamily = wqyMicrohei)
                }
            },
            dismissButton = {
                TextButton(onClick = { showGenderConfirmDialog.value = false }) {
                    Text("取消", fontFamily = wqyMicrohei)
                }
            },
        )
    }
}

/**
 * One tappable colour swatch with a label. The Column's clickable covers both the circle and the
 * text, and selection is shown by border and text weight only, not by a check mark.
 */
@Composable
private fun NameColorOption(
    label: String,
    color: Color,
    selected: Boolean,
    onClick: () -> Unit
) {
    Column(
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top,
        modifier = Modifier.clickable(onClick = onClick)
    ) {
        // clip comes before background, so the fill is a circle and not a square. A selected
        // swatch gets a 2dp primary ring; an unselected one gets a 1dp outlineVariant ring, which
        // keeps a dark swatch visible on a dark surface.
        Box(
            modifier = Modifier
                .size(36.dp)
                .clip(CircleShape)
                .background(color)
                .border(
                    width = if (selected) 2.dp else 1.dp,
                    color = if (selected) {
                        MaterialTheme.colorScheme.primary
                    } else {
                        MaterialTheme.colorScheme.outlineVariant
                    },
                    shape = CircleShape
                )
        )
        Spacer(modifier = Modifier.height(6.dp))
        Text(
            text = label,
            fontSize = 12.sp,
            fontFamily = wqyMicrohei,
            color = if (selected) {
                MaterialTheme.colorScheme.onSurface
            } else {
                MaterialTheme.colorScheme.onSurfaceVariant
            },
            fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal
        )
    }
}
