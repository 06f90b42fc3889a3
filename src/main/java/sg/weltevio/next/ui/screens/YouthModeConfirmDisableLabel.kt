package sg.weltevio.next.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import sg.weltevio.next.ui.theme.wqyMicrohei

internal object YouthModeConfirmDisableLabel {
    @Composable
    operator fun invoke(scope: RowScope) {
        // Fixed literal, so the label does not follow the device locale.
        Text(text = "\u786E\u8BA4\u5173\u95ED", fontFamily = wqyMicrohei)
    }
}
