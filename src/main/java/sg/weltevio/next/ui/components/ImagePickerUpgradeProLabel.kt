/*
 * Draws a bold, fixed label through ProBadgeText in the wqyMicrohei font. It is coloured
 * onPrimary, the theme colour Material defines for content over primary, and invoke takes a
 * RowScope so it fits a Row-scoped slot.
 */
package sg.weltevio.next.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import sg.weltevio.next.ui.theme.wqyMicrohei

internal object ImagePickerUpgradeProLabel {
    @Composable
    fun invoke(
        it: RowScope,
    ) {
                    ProBadgeText(
                        "开通 PRO",
                        color = MaterialTheme.colorScheme.onPrimary,
                        fontWeight = FontWeight.Bold,
                        fontFamily = wqyMicrohei
                    )
    }
}
