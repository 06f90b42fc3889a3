/*
 * Renders three legal-document rows in the drawer with dividers between them. Tapping a row opens
 * its page through WebViewActivity and passes the row's title as the page title. No state is kept
 * here, and the caller's Context starts the activity.
 */
package sg.weltevio.next.ui.components

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import sg.weltevio.next.ui.icons.LucidIcon
import sg.weltevio.next.ui.screens.WebViewActivity

/** 用户协议、隐私政策、购买协议入口，在 WebView 中打开 */
@Composable
internal fun ColumnScope.AppDrawerLegalSection(
    context: Context,
) {
    // Each click builds its URL and title inline, so changing a page means editing both here.
    SettingsClickItem(
        title = "用户协议",
        icon = LucidIcon.Document,
        "",
        onClick = { WebViewActivity.open(context, "https://next.app.example/about/terms/", "用户协议") },
    )
    SettingsDivider()
    SettingsClickItem(
        title = "隐私政策",
        icon = LucidIcon.Visibility,
        "",
        onClick = { WebViewActivity.open(context, "https://next.app.example/about/privacy/", "隐私政策") },
    )
    SettingsDivider()
    SettingsClickItem(
        title = "购买协议",
        icon = LucidIcon.Document,
        "",
        onClick = { WebViewActivity.open(context, "https://next.app.example/about/purchase/", "购买协议") },
    )
}
