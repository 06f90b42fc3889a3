package sg.weltevio.next.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Retry loading earlier messages button label
 */
@Composable
fun RowScope.RetryLoadEarlierMessagesLabel() = Text("重试加载更早的消息")
