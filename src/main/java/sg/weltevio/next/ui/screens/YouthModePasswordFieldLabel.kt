package sg.weltevio.next.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import sg.weltevio.next.ui.theme.wqyMicrohei

internal object YouthModePasswordFieldLabel {
    @Composable
    operator fun invoke() {
        // Fixed literal in the shared font family, so the label ignores locale.
        Text(text="\u8BF7\u8F93\u5165\u5BC6\u7801", fontFamily = wqyMicrohei)
    }
}
