/*
 * Shows a modal bottom sheet of switches that edit one DiaryAudience value. Each switch reads a
 * single flag from the passed-in audience, and when flipped it sends a modified copy to
 * onAudienceChange. The sheet keeps no state of its own, so a switch only moves once the caller
 * passes the updated audience back in. The private SectionTitle and AudienceToggleRow helpers draw
 * every label and switch.
 */
@file:OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)

package sg.weltevio.next.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.Divider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.SheetState
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import sg.weltevio.next.domain.model.DiaryAudience
import sg.weltevio.next.ui.theme.wqyMicrohei

// ═══════════════════════════════════════════════════════════════════════════
// 日记能见度面板
//
// 两组开关 + 一个"仅自己可见"总开关：
//   · "出现在哪里"：同频 / 拉一拉 / 个人主页
//   · "能被谁看到"：陌生人 / 好友
// 总开关打开 = 全部关闭（DiaryAudience.allClosed），关闭 = 全部打开（allOpen）。
// ═══════════════════════════════════════════════════════════════════════════

@Composable
fun DiaryAudienceSheet(
    audience: DiaryAudience,
    onAudienceChange: (DiaryAudience) -> Unit,
    onDismiss: () -> Unit,
    sheetState: SheetState,
    containerColor: Color = MaterialTheme.colorScheme.surface,
    contentColor: Color = MaterialTheme.colorScheme.onSurface
) {
    // Titles, subtitles, dividers and the drag handle all use this content colour at different
    // alphas.
    val c    = contentColor
    // Every row, including the master switch, uses this as its checked track colour.
    val acc  = MaterialTheme.colorScheme.primary   // 开关强调色

    // The caller owns sheetState and decides what dismissal does, so this composable never hides
    // itself.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState       = sheetState,
        containerColor   = containerColor,
        dragHandle       = { BottomSheetDefaults.DragHandle(color = c.copy(alpha = 0.3f)) }
    ) {
        // The padding is applied in order: 20dp on the sides, 24dp at the bottom, then the
        // navigation-bar inset, so the last row stays above the system bar.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp)
                .padding(bottom = 24.dp)
                .navigationBarsPadding()
        ) {
            // ── 出现在哪里 ──────────────────────────────────────────────
            SectionTitle("出现在哪里？", c)
            // Each row copies the audience with only its own field replaced, so the other four
            // flags carry over unchanged; for example, turning echo off while pull is on yields
            // allowEcho=false, allowPull=true.
            AudienceToggleRow(
                title    = "可被同频到",
                subtitle = "可作为同频候选出现在他人的同频流",
                checked  = audience.allowEcho,
                textColor = c, accent = acc,
                onCheckedChange = { onAudienceChange(audience.copy(allowEcho = it)) }
            )
            // This follows the same copy-one-field pattern and is independent of the echo flag.
            AudienceToggleRow(
                title    = "可被拉一拉",
                subtitle = "可被拉一拉推荐到其他用户",
                checked  = audience.allowPull,
                textColor = c, accent = acc,
                onCheckedChange = { onAudienceChange(audience.copy(allowPull = it)) }
            )
            // Profile visibility sits in the "where" group but, like every row here, is stored as
            // its own boolean.
            AudienceToggleRow(
                title    = "个人主页可见",
                subtitle = "他人访问你的主页时可见这条动态",
                checked  = audience.visibleOnProfile,
                textColor = c, accent = acc,
                onCheckedChange = { onAudienceChange(audience.copy(visibleOnProfile = it)) }
            )

            // The divider uses the content colour at 10% alpha, so it stays faint against any
            // container colour.
            Divider(modifier = Modifier.padding(vertical = 12.dp), color = c.copy(alpha = 0.1f))

            // ── 能被谁看到 ──────────────────────────────────────────────
            SectionTitle("能被谁看到？", c)
            // The two audience rows are separate flags, so both can be off at once while the
            // "where" flags stay on.
            AudienceToggleRow(
                title    = "陌生人",
                subtitle = "非好友可以看到",
                checked  = audience.visibleToStrangers,
                textColor = c, accent = acc,
                onCheckedChange = { onAudienceChange(audience.copy(visibleToStrangers = it)) }
            )
            AudienceToggleRow(
                title    = "好友",
                subtitle = "已添加好友可以看到",
                checked  = audience.visibleToFriends,
                textColor = c, accent = acc,
                onCheckedChange = { onAudienceChange(audience.copy(visibleToFriends = it)) }
            )

            // The master switch below shows isAllClosed rather than a stored field, and flipping
            // it replaces the whole audience with a preset. Turning it off therefore sets
            // DiaryAudience.allOpen() and does not restore the earlier mix, so a setup with only
            // friends on comes back with every flag open.
            Divider(modifier = Modifier.padding(vertical = 12.dp), color = c.copy(alpha = 0.1f))

            // ── 仅自己可见 ──────────────────────────────────────────────
            AudienceToggleRow(
                title    = "仅自己可见",
                subtitle = "全部隐藏，仅你自己能看到",
                checked  = audience.isAllClosed,
                textColor = c, accent = acc,
                emphasize = true,
                onCheckedChange = { closed ->
                    onAudienceChange(if (closed) DiaryAudience.allClosed() else DiaryAudience.allOpen())
                }
            )
        }
    }
}

// ── 区段标题 ────────────────────────────────────────────────────────────────
@Composable
private fun SectionTitle(title: String, color: Color) {
    // Section titles are bold 13sp at 70% alpha, which keeps them quieter than the 15sp row
    // titles.
    Text(
        text = title,
        color = color.copy(alpha = 0.7f),
        fontFamily = wqyMicrohei, fontSize = 13.sp, fontWeight = FontWeight.Bold,
        modifier = Modifier.padding(vertical = 6.dp)
    )
}

// ── 单行开关 ────────────────────────────────────────────────────────────────
@Composable
private fun AudienceToggleRow(
    title: String,
    subtitle: String,
    checked: Boolean,
    textColor: Color,
    accent: Color,
    emphasize: Boolean = false,
    onCheckedChange: (Boolean) -> Unit
) {
    // SpaceBetween pushes the switch to the right edge, and the weighted text column fills the
    // width left over.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween
    ) {
        // weight(1f) lets long titles or subtitles wrap inside the column instead of pushing the
        // switch out of the row.
        Column(modifier = Modifier.weight(1f)) {
            // Only the master row passes emphasize = true, so it alone gets a bold title, while
            // the others use medium weight.
            Text(
                text = title, color = textColor,
                fontFamily = wqyMicrohei, fontSize = 15.sp,
                fontWeight = if (emphasize) FontWeight.Bold else FontWeight.Medium
            )
            // This 2dp gap is the only spacing between a title and its subtitle.
            Spacer(Modifier.height(2.dp))
            // The subtitle is 12sp at 55% alpha, which sets it below the title in weight.
            Text(
                text = subtitle, color = textColor.copy(alpha = 0.55f),
                fontFamily = wqyMicrohei, fontSize = 12.sp
            )
        }
        // The thumb is white in both states and the borders are transparent, so only the track
        // colour shows whether a switch is on: the accent when on, and the text colour at 25%
        // alpha when off.
        Switch(
            checked = checked,
            onCheckedChange = onCheckedChange,
            colors = SwitchDefaults.colors(
                checkedThumbColor   = Color.White,
                checkedTrackColor   = accent,
                checkedBorderColor  = Color.Transparent,
                uncheckedThumbColor = Color.White,
                uncheckedTrackColor = textColor.copy(alpha = 0.25f),
                uncheckedBorderColor = Color.Transparent
            )
        )
    }
}
