/*
 * Holds the feedback detail title text at 18 sp, semi-bold, in the wqyMicrohei font family.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import sg.weltevio.next.ui.theme.wqyMicrohei

internal object FeedbackThreadsDetailTitle {

    val content: @Composable () -> Unit = {
        Text("反馈详情", fontSize = 18.sp, fontWeight = FontWeight.SemiBold, fontFamily = wqyMicrohei)
    }
}
