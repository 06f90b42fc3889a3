/*
 * Shows the cover button's label text, which changes depending on whether the user is Pro.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal data class CoverButtonLabel(
    private val isPro: Boolean
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        Text(if (isPro) "从相册选择" else "开通后可自定义封面")
    }
}
