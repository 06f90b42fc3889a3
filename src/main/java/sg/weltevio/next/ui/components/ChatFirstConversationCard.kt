/*
 * Draws a dismissible privacy reminder row and two modal bottom sheets with Compose Material3:
 * community guidelines, and report and safety. None of these composables keeps open or closed
 * state. Callers show one by composing it and hide it by no longer composing it once the dismiss
 * callback fires. Both sheets build their body from the shared GuidelineSection and
 * SheetPrimaryButton helpers, and both route every exit through onDismissRequest. The file-level
 * opt-in is needed because ModalBottomSheet and its state are experimental Material3 API.
 */
@file:OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)

package sg.weltevio.next.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import sg.weltevio.next.ui.theme.TextSecondary
import sg.weltevio.next.ui.theme.wqyMicrohei

// ═══════════════════════════════════════════════════════════════════════════
//  隐私提示条，以及两份底部面板（社区公约 / 举报与安全）
// ═══════════════════════════════════════════════════════════════════════════

// ═══════════════════════════════════════════════════════════════════════════
//  隐私提示条（右侧 × 可关闭）
// ═══════════════════════════════════════════════════════════════════════════
@Composable
fun ChatPrivacyReminder(
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Dark mode is judged from the theme's background luminance, not the system setting. A black
    // background (luminance 0) counts as dark and a white one (luminance 1) as light, so a dark
    // custom color scheme counts as dark even when the system is in light mode.
    val isDarkTheme = MaterialTheme.colorScheme.background.luminance() < 0.5f
    // Both branches fade the text heavily so the reminder stays subtle: onSurface at 40% alpha on
    // dark backgrounds, TextSecondary at 55% on light ones.
    val reminderTextColor = if (isDarkTheme) {
        MaterialTheme.colorScheme.onSurface.copy(alpha = 0.4f)
    } else {
        TextSecondary.copy(alpha = 0.55f)
    }

    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(start = 16.dp, top = 4.dp, end = 8.dp, bottom = 4.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) gives the message all the width the × does not use, so TextAlign.Center
        // centers it within the space left of the close button rather than across the whole row.
        Text(
            text = "· 不要暴露隐私：真实姓名、年龄、位置、联系方式",
            modifier = Modifier.weight(1f),
            color = reminderTextColor,
            fontSize = 11.sp, // 极简精致字号
            fontFamily = wqyMicrohei,
            textAlign = TextAlign.Center
        )

        // padding comes after clickable in the chain, so the padded box is the tap target and is
        // larger than the glyph itself. Tapping only calls onDismiss; the row stays visible until
        // the caller stops composing it.
        Text(
            text = "×",
            modifier = Modifier
                .clickable(onClick = onDismiss)
                .padding(horizontal = 8.dp, vertical = 4.dp), // 点击区域
            color = reminderTextColor,
            fontSize = 14.sp,
            fontFamily = wqyMicrohei,
            textAlign = TextAlign.Center
        )
    }
}


// ═══════════════════════════════════════════════════════════════════════════
//  社区公约 底部面板（轻量只读长文，BottomSheet）
// ═══════════════════════════════════════════════════════════════════════════
@Composable
fun CommunityGuidelinesSheet(
    onDismissRequest: () -> Unit
) {
    // skipPartiallyExpanded opens the sheet straight to full height, with no half-expanded resting
    // state for the long text.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    val haptic = LocalHapticFeedback.current

    // A swipe down or a scrim tap reports through onDismissRequest. The caller must then drop the
    // sheet from composition, or it remains on screen.
    ModalBottomSheet(
        onDismissRequest = onDismissRequest,
        sheetState = sheetState,
        containerColor = MaterialTheme.colorScheme.surface
    ) {
        // The 40dp bottom padding keeps the last button clear of the bottom edge of the sheet.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 24.dp)
                .padding(bottom = 40.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // ── 标题 ──
            Text(
                text = "社区公约",
                modifier = Modifier.padding(top = 4.dp, bottom = 16.dp),
                color = MaterialTheme.colorScheme.onSurface,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = wqyMicrohei
            )

            // ── 导语 ──
            Text(
                text = "53Hz 希望成为一个让人安心表达、认真连接的地方。\n欢迎真诚，也尊重边界。",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 14.sp,
                fontFamily = wqyMicrohei,
                lineHeight = 22.sp
            )

            // Vertical rhythm shared by both sheets: 18dp after the intro, 16dp between sections,
            // and 24dp before the primary button.
            Spacer(Modifier.height(18.dp))

            GuidelineSection(
                title = "我们共同守住的底线",
                body = "色情、骚扰、诈骗、恶意引流、仇恨与暴力内容，都不属于这里。\n严重违规将被永久封禁，且不再接受注册。"
            )

            Spacer(Modifier.height(16.dp))

            GuidelineSection(
                title = "什么是好的聊天",
                body = "把对方当作真实的人，而不是随意消耗的对象。\n可以表达好感，也要尊重拒绝；\n可以慢慢了解，不必越界试探。"
            )

            Spacer(Modifier.height(16.dp))

            GuidelineSection(
                title = "遇到不适时，你可以保护自己",
                body = "你不需要独自消化。\n举报、拉黑、结束对话，都是保护自己的正当方式。\n你一说出口，我们就会认真处理。"
            )

            Spacer(Modifier.height(24.dp))

            // Keying remember on haptic and onDismissRequest keeps the same click lambda across
            // recompositions. It is rebuilt only when one of those changes, for example when the
            // caller passes a fresh lambda every time.
            val handleAck = remember(haptic, onDismissRequest) {
                {
                    // The haptic fires first, so the feedback is felt even though the sheet is
                    // about to leave composition.
                    haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                    onDismissRequest()
                }
            }
            SheetPrimaryButton(text = "我知道了", onClick = handleAck)
        }
    }
}


// ═══════════════════════════════════════════════════════════════════════════
//  举报与安全 底部面板（BottomSheet）
// ═══════════════════════════════════════════════════════════════════════════
@Composable
fun ReportAndSafetySheet(
    onDismissRequest: () -> Unit,
    onReportClick: () -> Unit
) {
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    val haptic = LocalHapticFeedback.current

    ModalBottomSheet(
        onDismissRequest = onDismissRequest,
        sheetState = sheetState,
        containerColor = MaterialTheme.colorScheme.surface
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 24.dp)
                .padding(bottom = 40.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = "举报与安全",
                modifier = Modifier.padding(top = 4.dp, bottom = 16.dp),
                color = MaterialTheme.colorScheme.onSurface,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = wqyMicrohei
            )

            Text(
                text = "你的安全感，比任何一次聊天都更重要。\n真诚可以慢一点，警觉要早一点。",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 14.sp,
                fontFamily = wqyMicrohei,
                lineHeight = 22.sp
            )

            Spacer(Modifier.height(18.dp))

            GuidelineSection(
                title = "先保护好自己",
                body = "不要透露真实姓名、年龄、位置、联系方式；\n不要向陌生人转账、借钱、扫码，也不要轻易离开平台私下联系。"
            )

            Spacer(Modifier.height(16.dp))

            GuidelineSection(
                title = "遇到这些情况，请立刻停止回应",
                body = "索要隐私、诱导转账、色情骚扰、威胁恐吓、恶意引流——\n只要你觉得不舒服，都可以结束对话，并立即举报或拉黑。"
            )

            Spacer(Modifier.height(16.dp))

            GuidelineSection(
                title = "每一次举报，我们都会认真对待",
                body = "举报不是小题大做。\n它是在保护你，也是在保护这个社区。\n我们会结合人工核查与自动审核处理违规行为。"
            )

            Spacer(Modifier.height(24.dp))

            // This click handler depends on both callbacks, so it is rebuilt if either one changes
            // identity.
            val handleReport = remember(haptic, onDismissRequest, onReportClick) {
                {
                    haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                    // The dismiss callback runs before the report callback in the same click. The
                    // caller therefore records the sheet as closed before it starts any report
                    // flow, such as opening another screen.
                    onDismissRequest()
                    onReportClick()
                }
            }
            SheetPrimaryButton(text = "去举报", onClick = handleReport)

            Spacer(Modifier.height(4.dp))

            // The secondary "我知道了" only dismisses and gives no haptic, unlike the primary button.
            // Because padding follows clickable, the full-width 12dp vertical band is tappable.
            Text(
                text = "我知道了",
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable(onClick = onDismissRequest)
                    .padding(vertical = 12.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 14.sp,
                fontFamily = wqyMicrohei,
                textAlign = TextAlign.Center
            )
        }
    }
}


// ── 公约分段 ──
@Composable
private fun GuidelineSection(title: String, body: String) {
    // The helper emits its title, spacer and body straight into the caller's layout with no
    // wrapper. It relies on the surrounding Column to stack them; inside a Row they would sit side
    // by side.
    Text(
        text = title,
        color = MaterialTheme.colorScheme.onSurface,
        fontSize = 15.sp,
        fontWeight = FontWeight.Bold,
        fontFamily = wqyMicrohei
    )
    Spacer(Modifier.height(8.dp))
    Text(
        text = body,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        fontSize = 13.sp,
        fontFamily = wqyMicrohei,
        lineHeight = 20.sp
    )
}


// ── 面板主按钮 ──
@Composable
private fun SheetPrimaryButton(text: String, onClick: () -> Unit) {
    // Surface with onClick handles the click and the ripple. The fixed accent background and white
    // text do not follow the theme, so the button looks the same in light and dark modes.
    Surface(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        color = AccentPink
    ) {
        Text(
            text = text,
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 14.dp),
            color = Color.White,
            fontSize = 15.sp,
            fontWeight = FontWeight.Medium,
            fontFamily = wqyMicrohei,
            textAlign = TextAlign.Center
        )
    }
}

/**
 * This is a private top-level constant, and SheetPrimaryButton is its only user here. Changing it
 * recolors the primary buttons of both sheets.
 */
private val AccentPink = Color(0xFFFF2D6F)
