/*
 * Holds a prebuilt composable lambda that renders a small notice, "已放弃本次反馈", telling the user the
 * current feedback was abandoned.
 */
package sg.weltevio.next.ui.components

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import sg.weltevio.next.ui.theme.wqyMicrohei

/**
 * The onSurfaceVariant color and 12sp size keep the notice visually secondary.
 */
private val abandonedFeedbackNotice: @Composable () -> Unit = {
    Text(text = "已放弃本次反馈", modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp), color = MaterialTheme.colorScheme.onSurfaceVariant, fontFamily = wqyMicrohei, fontSize = 12.sp)
}
