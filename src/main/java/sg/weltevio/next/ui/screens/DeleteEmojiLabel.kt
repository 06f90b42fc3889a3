package sg.weltevio.next.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import sg.weltevio.next.ui.theme.wqyMicrohei

/**
 * 删除表情
 */
@Composable
fun DeleteEmojiLabel() = Text("删除表情", fontFamily = wqyMicrohei)
