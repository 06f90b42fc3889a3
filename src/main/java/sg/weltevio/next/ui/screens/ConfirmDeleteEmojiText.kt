/*
 * Renders a fixed prompt asking to confirm deleting an emoji, in wqyMicrohei.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import sg.weltevio.next.ui.theme.wqyMicrohei

@Composable
fun ConfirmDeleteEmojiText() {
    Text("确定要删除这个表情吗？", fontFamily = wqyMicrohei)
}
