/*
 * Shows a resolution option's label as plain 13sp text in the app font.
 */
package sg.weltevio.next.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import sg.weltevio.next.domain.model.FeedbackResolutionOption
import sg.weltevio.next.ui.theme.wqyMicrohei

/**
 * Declared on RowScope, so it can only be called inside a Row's content, though it uses no
 * RowScope member.
 */
@Composable
internal fun RowScope.FeedbackResolutionOptionText(
    option: FeedbackResolutionOption
) {
    Text(
        text = option.label,
        fontSize = 13.sp,
        fontFamily = wqyMicrohei
    )
}
