package sg.weltevio.next.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import sg.weltevio.next.ui.theme.wqyMicrohei

internal object YouthModePhoneFieldLabel {
    @Composable
    operator fun invoke() {
        // Fixed literal with a fixed font family, so nothing here reacts to input or locale.
        Text(text = "\u8BF7\u8F93\u5165\u624B\u673A\u53F7", fontFamily = wqyMicrohei)
    }
}
