/*
 * Shows a modal bottom sheet for picking a per-post gender filter, where every option except NONE
 * is gated behind PRO. GenderFilterSheet builds a header and five option rows. Each row sends its
 * tap through a local trySelect, which either passes the choice to onSelect or sets a remembered
 * flag that shows an AlertDialog offering PRO. GenderFilterOptionRow lays out one option: a
 * leading icon from GenderFilterLeadingIcon, a label and description, and a trailing check or
 * placeholder. The current selection is not stored here; the caller owns selected and must pass
 * the new value back for the check mark to move.
 */
@file:OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)

package sg.weltevio.next.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.Divider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.SheetState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import sg.weltevio.next.domain.model.GenderFilter
import sg.weltevio.next.ui.icons.LucidIcon
import sg.weltevio.next.ui.theme.wqyMicrohei

/**
 * 发布卡片上的「人群筛选」性别选项。
 * - NONE 不限（免费），其它只对 PRO 开放。
 */
@Composable
fun GenderFilterSheet(
    selected: GenderFilter,
    isPro: Boolean,
    onSelect: (GenderFilter) -> Unit,
    onRequirePro: () -> Unit,
    onDismiss: () -> Unit,
    sheetState: SheetState,
    containerColor: Color = MaterialTheme.colorScheme.surface,
    contentColor: Color = MaterialTheme.colorScheme.onSurface
) {
    val textColor = contentColor
    val accentColor = MaterialTheme.colorScheme.primary

    // 未开通 PRO 时，选择 NONE 以外的选项只弹出开通提示。
    var showProDialog by remember { mutableStateOf(false) }
    // The PRO rule is enforced only here. With isPro = false, tapping ONLY_F gives f != NONE and
    // !isPro, so the dialog opens and onSelect is never called; tapping NONE always reaches
    // onSelect. With isPro = true, every option is forwarded. Nothing here calls onDismiss, so
    // whether the sheet closes after a choice is up to the caller.
    fun trySelect(f: GenderFilter) {
        if (f != GenderFilter.NONE && !isPro) showProDialog = true else onSelect(f)
    }

    // onDismissRequest is wired straight to onDismiss, and whether the sheet is shown is
    // controlled by the caller through sheetState.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = containerColor,
        dragHandle = { BottomSheetDefaults.DragHandle(color = textColor.copy(alpha = 0.3f)) }
    ) {
        // 底部留白 24dp，并避开系统导航栏。
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp)
                .padding(bottom = 24.dp)
                .navigationBarsPadding(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                Text(
                    text = "人群筛选",
                    color = textColor,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = wqyMicrohei
                )
                Spacer(Modifier.width(8.dp))
                // The badge next to the title calls onRequirePro directly. It skips the dialog and
                // is active whatever the value of isPro.
                ProNameBadge(size = 15.dp, onClick = onRequirePro)
            }
            Spacer(Modifier.height(6.dp))
            Text(
                text = "仅影响本条动态的匹配与被匹配。包括「同频」与「拉一拉」。",
                color = textColor.copy(alpha = 0.55f),
                fontSize = 12.sp,
                fontFamily = wqyMicrohei
            )
            Spacer(Modifier.height(12.dp))

            // NONE is the only option that passes trySelect for non-PRO users. Its row is
            // highlighted when selected equals NONE.
            GenderFilterOptionRow(
                label = GenderFilter.NONE.optionLabel(),
                desc = "匹配不限性别",
                icon = LucidIcon.People,
                locked = false,
                selected = selected == GenderFilter.NONE,
                contentColor = textColor,
                accentColor = accentColor,
                onClick = { trySelect(GenderFilter.NONE) }
            )
            Divider(modifier = Modifier.padding(vertical = 10.dp), color = textColor.copy(alpha = 0.1f))

            SectionTitle("只看", textColor)
            // The ONLY_* rows pass locked = false, so they draw no slash. trySelect still gates
            // them behind PRO just like the HIDE_* rows, so locked changes only the icon overlay.
            GenderFilterOptionRow(
                label = GenderFilter.ONLY_M.optionLabel(),
                desc = "只允许男生匹配/被匹配到这条动态。",
                icon = LucidIcon.Mars,
                locked = false,
                selected = selected == GenderFilter.ONLY_M,
                contentColor = textColor,
                accentColor = accentColor,
                onClick = { trySelect(GenderFilter.ONLY_M) }
            )
            GenderFilterOptionRow(
                label = GenderFilter.ONLY_F.optionLabel(),
                desc = "只允许女生匹配/被匹配到这条动态。",
                icon = LucidIcon.Venus,
                locked = false,
                selected = selected == GenderFilter.ONLY_F,
                contentColor = textColor,
                accentColor = accentColor,
                onClick = { trySelect(GenderFilter.ONLY_F) }
            )
            Divider(modifier = Modifier.padding(vertical = 10.dp), color = textColor.copy(alpha = 0.1f))

            SectionTitle("不看", textColor)
            // Here locked = true only adds the slash over the same Mars icon that ONLY_M uses,
            // which marks the option as an exclusion.
            GenderFilterOptionRow(
                label = GenderFilter.HIDE_M.optionLabel(),
                desc = "本条动态不会匹配/被匹配到男生发布的内容。",
                icon = LucidIcon.Mars,
                locked = true,
                selected = selected == GenderFilter.HIDE_M,
                contentColor = textColor,
                accentColor = accentColor,
                onClick = { trySelect(GenderFilter.HIDE_M) }
            )
            GenderFilterOptionRow(
                label = GenderFilter.HIDE_F.optionLabel(),
                desc = "本条动态不会匹配/被匹配到女生发布的内容。",
                icon = LucidIcon.Venus,
                locked = true,
                selected = selected == GenderFilter.HIDE_F,
                contentColor = textColor,
                accentColor = accentColor,
                onClick = { trySelect(GenderFilter.HIDE_F) }
            )
        }
    }

    // Driven by the remembered flag. Because showProDialog is remember state, it goes back to
    // false whenever GenderFilterSheet leaves composition.
    if (showProDialog) {
        // The confirm button and every ProBadgeText share this lambda, so each PRO entry point in
        // the dialog first clears the flag, which closes the dialog, and then hands off to
        // onRequirePro.
        val openProFromDialog: () -> Unit = {
            showProDialog = false
            onRequirePro()
        }

        // Dismissing by tapping outside, pressing back or using the cancel button only clears the
        // flag. No selection is made and onSelect is not called.
        AlertDialog(
            onDismissRequest = { showProDialog = false },
            confirmButton = {
                TextButton(onClick = openProFromDialog) {
                    ProBadgeText("开通 PRO", color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.Bold, fontFamily = wqyMicrohei, onProClick = openProFromDialog)
                }
            },
            dismissButton = {
                TextButton(onClick = { showProDialog = false }) {
                    Text("取消", fontSize = 14.sp, fontFamily = wqyMicrohei)
                }
            },
            title = { ProBadgeText("人群筛选为 PRO 功能", color = MaterialTheme.colorScheme.onSurface, fontWeight = FontWeight.Bold, fontFamily = wqyMicrohei, onProClick = openProFromDialog) },
            text = { ProBadgeText("开通 PRO 后，可为单条动态设置只看/不看特定人群。仅影响本条动态的匹配与被匹配。包括「同频」与「拉一拉」。", color = MaterialTheme.colorScheme.onSurface, fontFamily = wqyMicrohei, onProClick = openProFromDialog) },
            containerColor = MaterialTheme.colorScheme.surface
        )
    }
}

/**
 * Heading for the 只看 and 不看 groups. It is drawn at 70% of the content colour with 6dp of vertical
 * padding so it stands apart from the rows.
 */
@Composable
private fun SectionTitle(text: String, color: Color) {
    Text(
        text = text,
        modifier = Modifier.padding(vertical = 6.dp),
        color = color.copy(alpha = 0.7f),
        fontSize = 13.sp,
        fontWeight = FontWeight.Bold,
        fontFamily = wqyMicrohei
    )
}

/**
 * The whole row is one click target. selected drives three cues together: an accent tint on the
 * leading icon, a bold label and a trailing check. The row holds no state and shows selected only
 * as the caller recomposes it.
 */
@Composable
private fun GenderFilterOptionRow(
    label: String,
    desc: String,
    icon: ImageVector,
    locked: Boolean,
    selected: Boolean,
    contentColor: Color,
    accentColor: Color,
    onClick: () -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween
    ) {
        // 前置图标：选中时用强调色，否则降低透明度。
        GenderFilterLeadingIcon(
            icon = icon,
            locked = locked,
            tint = if (selected) accentColor else contentColor.copy(alpha = 0.75f)
        )
        Spacer(Modifier.width(12.dp))
        // weight(1f) gives the text all the width left after the 22dp leading box, the 12dp spacer
        // and the 22dp trailing slot. Long descriptions therefore wrap instead of pushing the
        // check out of the row.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = label,
                color = contentColor,
                fontSize = 15.sp,
                fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium,
                fontFamily = wqyMicrohei
            )
            Spacer(Modifier.height(2.dp))
            // The description is drawn at 55% of the content colour, the same alpha as the sheet's
            // subtitle, so secondary text looks the same across the sheet.
            Text(text = desc, color = contentColor.copy(alpha = 0.55f), fontSize = 12.sp, fontFamily = wqyMicrohei)
        }
        // 选中时右侧显示 ✓，否则用同尺寸占位保持对齐。
        if (selected) {
            Icon(
                imageVector = Icons.Default.Check,
                contentDescription = null,
                modifier = Modifier.size(22.dp),
                tint = accentColor
            )
        } else {
            Spacer(Modifier.size(22.dp))
        }
    }
}

/**
 * A fixed 22dp box, the same size as the trailing slot, centres a 20dp icon. Rows keep the same
 * width whether or not the slash overlay is drawn.
 */
@Composable
private fun GenderFilterLeadingIcon(icon: ImageVector, locked: Boolean, tint: Color) {
    Box(modifier = Modifier.size(22.dp), contentAlignment = Alignment.Center) {
        Icon(
            imageVector = icon,
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = tint
        )
        // The 15dp slash is smaller than the 20dp icon and uses the same tint, so it changes
        // colour along with the selection.
        if (locked) {
            // HIDE_* 选项在图标上叠加一条旋转的斜线，表示“排除”。
            Icon(
                imageVector = LucidIcon.Slash,
                contentDescription = null,
                modifier = Modifier.size(15.dp).rotate(90f),
                tint = tint
            )
        }
    }
}
