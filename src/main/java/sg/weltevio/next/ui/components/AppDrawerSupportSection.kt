/*
 * Renders the feedback and about rows with a divider between them. Each tap goes to the navigation
 * callback the caller passed in, and nothing here holds state.
 */
package sg.weltevio.next.ui.components

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import sg.weltevio.next.ui.icons.LucidIcon

/** 反馈「官方小客服」+ 关于 53Hz */
@Composable
internal fun ColumnScope.AppDrawerSupportSection(
    onNavigateToFeedback: () -> Unit,
    onNavigateToAbout: () -> Unit,
) {
    SettingsClickItem(
        title = "官方小客服",
        icon = LucidIcon.Feedback,
        "",
        onClick = onNavigateToFeedback,
    )
    SettingsDivider()
    // The about row calls the callback captured in this composition through a wrapping lambda.
    val onAboutClick = onNavigateToAbout
    SettingsClickItem(
        title = "关于 53Hz",
        icon = LucidIcon.Info,
        "",
        onClick = { onAboutClick() },
    )
}
