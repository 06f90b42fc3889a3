/*
 * Shows a full-height modal sheet that explains editing already published posts as an upgrade
 * feature, then offers an upgrade action and a cancel action. It keeps no state of its own besides
 * the sheet state, and the caller supplies both callbacks. The upgrade button and the tappable
 * badge text both lead to onUpgrade. Cancel, swipe-down, scrim taps and back all lead to
 * onDismissRequest.
 */
package sg.weltevio.next.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import sg.weltevio.next.ui.theme.wqyMicrohei

/**
 * The opt-in is required because ModalBottomSheet and rememberModalBottomSheetState are marked
 * experimental in Material3.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun EditDiaryInfoBottomSheet(
    onDismissRequest: () -> Unit,
    onUpgrade: () -> Unit
) {
    // skipPartiallyExpanded = true opens the sheet straight to full height, so the text and both
    // buttons show without a half-expanded stop.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // The haptic handle is read once during composition, and the click lambdas below capture it.
    val haptic = LocalHapticFeedback.current

    // The sheet stays on screen for as long as the caller keeps composing it, so the caller must
    // stop showing it when onDismissRequest fires.
    ModalBottomSheet(
        onDismissRequest = onDismissRequest,
        sheetState = sheetState,
        containerColor = MaterialTheme.colorScheme.surface
    ) {
        // The two padding calls combine: 24dp on each side, plus an extra 48dp at the bottom only,
        // which keeps the buttons clear of the sheet's lower edge.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 24.dp, vertical = 0.dp)
                .padding(bottom = 48.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = "什么是「编辑动态」？",
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.Bold,
                fontFamily = wqyMicrohei,
                modifier = Modifier.padding(vertical = 16.dp)
            )

            // onUpgrade is passed as onProClick, which gives this paragraph the same upgrade path
            // as the button below.
            ProBadgeText(
                text = "开通 PRO 后你便可修改自己已发布动态的文字、图片、可见性、人群筛选和合集。原发布时间不会改变。",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyLarge,
                fontFamily = wqyMicrohei,
                lineHeight = 24.sp,
                onProClick = onUpgrade
            )

            Spacer(Modifier.height(22.dp))

            Row(
                modifier = Modifier,
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                Text(
                    text = "编辑规则",
                    fontWeight = FontWeight.Bold,
                    fontFamily = wqyMicrohei,
                    fontSize = 16.sp
                )
            }

            Spacer(Modifier.height(10.dp))

            // The rules are one string of newline-separated bullet characters rather than a list,
            // with lineHeight spacing the lines.
            Text(
                text = "• 编辑后会显示编辑时间\n• 修改的内容需要重新审核\n• 审核通过后重新入库，不会重新发起同频",
                style = MaterialTheme.typography.bodyLarge,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontFamily = wqyMicrohei,
                lineHeight = 26.sp
            )

            Spacer(Modifier.height(24.dp))

            // The haptic call runs before onUpgrade, so it is issued even if the callback
            // navigates away.
            Button(
                onClick = {
                    haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                    onUpgrade()
                },
                modifier = Modifier.fillMaxWidth()
            ) {
                ProBadgeText(
                    text = "开通 PRO",
                    color = Color.White,
                    style = MaterialTheme.typography.bodyLarge
                )
            }

            Spacer(Modifier.height(10.dp))

            // Cancel calls onDismissRequest directly without sheetState.hide(), so the sheet
            // closes only when the caller drops it.
            OutlinedButton(
                onClick = {
                    haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                    onDismissRequest()
                },
                modifier = Modifier.fillMaxWidth(),
                border = BorderStroke(1.dp, MaterialTheme.colorScheme.primary),
                colors = ButtonDefaults.outlinedButtonColors(
                    contentColor = MaterialTheme.colorScheme.primary
                )
            ) {
                Text("取消")
            }
        }
    }
}
