package sg.weltevio.next.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import sg.weltevio.next.ui.theme.wqyMicrohei

internal object YouthModeCancelLabel {
    @Composable
    operator fun invoke(scope: RowScope) {
        // Fixed literal in the shared font family, so it ignores locale.
        Text(text = "\u53D6\u6D88", fontFamily = wqyMicrohei)
    }
}
