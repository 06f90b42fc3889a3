/*
 * Renders a text button whose click sets the shared avatar frame monthly notice flag to false,
 * which dismisses that notice wherever the flag is read.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class ProScreenAvatarNoticeCloseButton(private val showAvatarFrameMonthlyNotice: MutableState<Boolean>) {
    @Composable
    operator fun invoke() {
        TextButton(
            onClick = {
                showAvatarFrameMonthlyNotice.value = false
            },
            content = ComposableSingletonsProActivityKt.`lambda$5`,
        )
    }
}
