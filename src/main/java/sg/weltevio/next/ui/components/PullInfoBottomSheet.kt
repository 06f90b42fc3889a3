/*
 * Shows an explanatory modal bottom sheet for the pull-down recommendation feature, with a title,
 * a fixed body text, an optional settings hint and a confirm button. The caller owns visibility:
 * it composes this function to show the sheet and passes onDismissRequest to stop composing it.
 * Swiping the sheet away, tapping outside it and pressing the button all end in that same
 * callback, so the caller needs only one close path.
 */
package sg.weltevio.next.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import sg.weltevio.next.ui.theme.wqyMicrohei

/**
 * "什么是拉一拉" 说明弹层。
 *
 * [showSettingsHint] 为 true 时底部追加"可在设置里关闭"。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PullInfoBottomSheet(
    onDismissRequest: () -> Unit,
    showSettingsHint: Boolean = false
) {
    // Opening fully expanded skips the half-height stop, so the whole text shows at once.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    val haptic = LocalHapticFeedback.current

    // Closing does not remove the sheet by itself; it goes away only when the caller reacts to
    // onDismissRequest and stops composing this function.
    ModalBottomSheet(
        onDismissRequest = onDismissRequest,
        sheetState = sheetState,
        containerColor = MaterialTheme.colorScheme.surface
    ) {
        // The 48dp bottom padding is kept apart from the 24dp side padding, so the button sits
        // clear of the sheet's lower edge.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 24.dp)
                .padding(bottom = 48.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = "什么是「拉一拉」？",
                modifier = Modifier.padding(vertical = 16.dp),
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.Bold,
                fontFamily = wqyMicrohei
            )
            Text(
                text = "「拉一拉」是一个实验性的功能。\n\n" +
                    "欢迎试用。\n\n" +
                    "当首页暂无同频时，你可以通过下拉触发。\n\n" +
                    "系统会基于：\n" +
                    "• 你的过往动态\n" +
                    "• 你的点亮历史\n" +
                    "• 你的表达倾向\n\n" +
                    "为你推荐 3～6 篇可能与你产生共鸣的内容。",
                style = MaterialTheme.typography.bodyLarge,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                lineHeight = 24.sp,
                fontFamily = wqyMicrohei
            )
            // With the default false, both the spacer and the hint are left out, so the button
            // comes 24dp below the body text.
            if (showSettingsHint) {
                Spacer(modifier = Modifier.height(16.dp))
                Text(
                    text = "可在设置里关闭。",
                    style = MaterialTheme.typography.bodyLarge,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    lineHeight = 24.sp,
                    fontFamily = wqyMicrohei
                )
            }
            Spacer(modifier = Modifier.height(24.dp))
            // The haptic pulse plays before the callback runs, so it is felt even if the caller
            // removes the sheet right away.
            Button(
                onClick = {
                    haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                    onDismissRequest()
                },
                modifier = Modifier.fillMaxWidth()
            ) {
                Text(
                    text = "知道了",
                    fontFamily = wqyMicrohei
                )
            }
        }
    }
}
