/*
 * Draws three contact rows separated by dividers, for the About screen. The first row opens a web
 * page straight away. The other two only write a value into the shared activeSheet state, which
 * records which action sheet is wanted. Showing that sheet is left to whatever code reads the
 * state.
 */
package sg.weltevio.next.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import compose.icons.FeatherIcons
import compose.icons.feathericons.Bookmark
import compose.icons.feathericons.Globe
import compose.icons.feathericons.MessageCircle

/**
 * The caller supplies activeSheet, so these rows and the sheet contents write to the same state
 * object.
 */
internal class AboutContactRows(
    private val context: Context,
    private val activeSheet: MutableState<AboutActionSheet?>,
) {
    @Composable
    fun Content() {
        Column {
            // Opens the site through openUrl with the context passed to the constructor, and
            // leaves activeSheet unchanged.
            ContactRow(
                icon = FeatherIcons.Globe,
                iconTint = Color(0xFF007AFF),
                label = "官网",
                detail = "www.site.example",
                onClick = { openUrl(context, "https://www.site.example") },
            )
            AboutDivider()
            // Sets activeSheet to QQ, which requests the QQ sheet.
            ContactRow(
                icon = FeatherIcons.MessageCircle,
                iconTint = Color(0xFF30C48D),
                label = "QQ 官群",
                detail = "1000000001 / 1000000002",
                onClick = { activeSheet.value = AboutActionSheet.QQ },
            )
            AboutDivider()
            // Sets activeSheet to Xiaohongshu, which requests that sheet.
            ContactRow(
                icon = FeatherIcons.Bookmark,
                iconTint = Color(0xFFFF3269),
                label = "小红书",
                detail = "反馈与通知渠道",
                onClick = { activeSheet.value = AboutActionSheet.Xiaohongshu },
            )
        }
    }
}
