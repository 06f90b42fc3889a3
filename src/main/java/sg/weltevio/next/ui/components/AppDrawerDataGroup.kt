/*
 * Adds three tappable rows to a drawer column, separated by dividers. The export row opens its
 * settings page directly through SettingsPageActivity, while the import and trash rows hand
 * navigation to callbacks supplied by the caller.
 */
package sg.weltevio.next.ui.components

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import sg.weltevio.next.ui.icons.LucidIcon
import sg.weltevio.next.ui.screens.SettingsPageActivity

@Composable
internal fun ColumnScope.AppDrawerDataGroup(
    context: Context,
    onNavigateToKehuaImport: Function0<Unit>,
    onNavigateToDiaryTrash: Function0<Unit>
) {
    SettingsClickItem(
        title = "导出我的动态",
        icon = LucidIcon.Import,
        onClick = {
            SettingsPageActivity.open(context, SettingsPageActivity.Page.DIARY_EXPORT)
        }
    )
    SettingsDivider()
    SettingsClickItem(
        title = "导入可话数据",
        icon = LucidIcon.Import,
        subtitle = "",
        onClick = { onNavigateToKehuaImport() }
    )
    SettingsDivider()
    // The trash callback is passed straight through as the click handler, so the caller's function
    // runs on tap without a wrapping lambda.
    SettingsClickItem(
        title = "回收站",
        icon = LucidIcon.Delete,
        onClick = onNavigateToDiaryTrash
    )
}
