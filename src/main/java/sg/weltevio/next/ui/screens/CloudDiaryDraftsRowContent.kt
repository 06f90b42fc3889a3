/*
 * Draws the drafts header row: a bold title, a muted secondary label and a small question-mark
 * button. Tapping that button plays long-press haptic feedback and then sets the shared showInfo
 * state to true, so any composable reading that state recomposes; nothing here sets it back to
 * false.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import sg.weltevio.next.ui.theme.wqyMicrohei

private class CloudDiaryDraftsRowContent(
    private val haptic: HapticFeedback,
    private val showInfo: MutableState<Boolean>
) {
    @Composable
    operator fun invoke() {
        Row(horizontalArrangement = Arrangement.spacedBy(7.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("草稿", fontSize = 21.sp, fontWeight = FontWeight.Bold, fontFamily = wqyMicrohei)
            Text("本机保存", color = CloudDraftMuted, fontSize = 12.sp, fontFamily = wqyMicrohei)
            // remember, keyed on haptic and showInfo, keeps one click lambda across recompositions
            // and builds a new one only when either reference changes.
            IconButton(remember(haptic, showInfo) {
                {
                    haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                    // This runs after the haptic call, so the feedback plays before the state
                    // change triggers recomposition.
                    showInfo.value = true
                }
            }, Modifier.size(24.dp)) {
                Text(
                    "?",
                    color = CloudDraftMuted,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = wqyMicrohei
                )
            }
        }
    }
}
