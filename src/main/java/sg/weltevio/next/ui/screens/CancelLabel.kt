package sg.weltevio.next.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import sg.weltevio.next.ui.theme.wqyMicrohei

/**
 * 取消
 */
@Composable
fun RowScope.CancelLabel() = Text("取消", fontFamily = wqyMicrohei)
