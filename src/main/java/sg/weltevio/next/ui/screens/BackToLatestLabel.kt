package sg.weltevio.next.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * 回到最新
 */
@Composable
fun RowScope.BackToLatestLabel() = Text("回到最新")
