/*
 * Renders the drawer's account and privacy rows. The privacy settings row appears only when
 * socialEnabled is true. Most rows delegate navigation to caller callbacks, while the default
 * visibility row opens its page through SettingsPageActivity.
 */
package sg.weltevio.next.ui.components

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import sg.weltevio.next.ui.icons.LucidIcon
import sg.weltevio.next.ui.screens.SettingsPageActivity

@Composable
internal fun ColumnScope.AppDrawerSecurityGroup(
    onNavigateToAccountSecurity: Function0<Unit>,
    socialEnabled: Boolean,
    onNavigateToPrivacySettings: Function0<Unit>,
    context: Context,
    youthModeEnabled: Boolean,
    onNavigateToYouthMode: Function0<Unit>
) {
    SettingsClickItem(
        title = "账号与安全",
        icon = LucidIcon.Lock,
        subtitle = "",
        onClick = { onNavigateToAccountSecurity() }
    )
    // The divider sits inside the condition, so hiding the row also hides its separator.
    if (socialEnabled) {
        SettingsDivider()
        SettingsClickItem(
            title = "隐私设置",
            icon = LucidIcon.VisibilityOff,
            subtitle = "",
            onClick = { onNavigateToPrivacySettings() }
        )
    }
    SettingsDivider()
    SettingsClickItem(
        title = "默认可见范围",
        icon = LucidIcon.Visibility,
        onClick = {
            SettingsPageActivity.open(context, SettingsPageActivity.Page.DIARY_AUDIENCE)
        }
    )
    SettingsDivider()
    // The subtitle only mirrors the youthModeEnabled flag passed in. This composable neither reads
    // nor changes that mode itself.
    SettingsClickItem(
        title = "青少年模式",
        icon = LucidIcon.Shield,
        subtitle = if (youthModeEnabled) "已开启" else "未开启",
        onClick = onNavigateToYouthMode
    )
}
