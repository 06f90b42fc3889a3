/*
 * RowScope button label for opening a link, at 13 sp and medium weight in wqyMicrohei, styled the
 * same as FeedbackThreadsRetryLabel.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import sg.weltevio.next.ui.theme.wqyMicrohei

internal object FeedbackThreadsOpenLinkLabel {

    val content: @Composable RowScope.() -> Unit = {
        Text("打开链接", fontSize = 13.sp, fontWeight = FontWeight.Medium, fontFamily = wqyMicrohei)
    }
}
