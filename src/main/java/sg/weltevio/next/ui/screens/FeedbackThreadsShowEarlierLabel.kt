/*
 * RowScope button label that reveals earlier conversation, set in the wqyMicrohei font family.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import sg.weltevio.next.ui.theme.wqyMicrohei

internal object FeedbackThreadsShowEarlierLabel {

    val content: @Composable RowScope.() -> Unit = {
        Text("查看更早的沟通", fontFamily = wqyMicrohei)
    }
}
