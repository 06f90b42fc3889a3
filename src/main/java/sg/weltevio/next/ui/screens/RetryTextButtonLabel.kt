package sg.weltevio.next.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * 重试
 */
@Composable
fun RowScope.RetryTextButtonLabel() = Text("重试")
