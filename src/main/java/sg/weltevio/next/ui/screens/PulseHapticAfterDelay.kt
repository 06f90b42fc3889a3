/*
 * Waits 90 ms on the caller's coroutine, then fires a single TextHandleMove haptic pulse.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import kotlinx.coroutines.delay

// 短暂延迟后触发一次触感反馈
internal suspend fun pulseHapticAfterDelay(haptic: HapticFeedback) {
    delay(90L)
    haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
}
