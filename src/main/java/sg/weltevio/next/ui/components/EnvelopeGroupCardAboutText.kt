/*
 * Lays out the body of the rejected-post explanation dialog as a vertical stack: two explanation
 * paragraphs, a full-width contact button, and a closing thank-you line. The only state it writes
 * is showRejectedDialog, which the button clears before navigating. The context is used only to
 * open the settings about page.
 */
package sg.weltevio.next.ui.components

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import sg.weltevio.next.ui.screens.SettingsPageActivity
import sg.weltevio.next.ui.theme.wqyMicrohei

/**
 * 审核没过说明弹窗的正文：审核说明 + 申诉/重发说明 + 「联系我们」按钮 + 感谢。
 */
@Composable
internal fun EnvelopeGroupCardAboutText(
    showRejectedDialog: MutableState<Boolean>,
    context: Context
) {
            // Blocks are spaced 12dp apart through the Column's arrangement, so no Spacer is
            // needed, and they are start-aligned.
            Column(
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // All three paragraphs share the same style, onSurface at 72% alpha with a 20sp
                // line height, so a change to one usually has to be copied to the others.
                Text(
                    text = "为了让 53Hz 保持友善、安全的交流环境，每条动态都会先经过审核，因此这条动态暂时还不能进入同频。",
                    fontFamily = wqyMicrohei,
                    color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.72f),
                    lineHeight = 20.sp
                )
                Text(
                    text = "审核偶尔也会误判，我们一直在不断完善。如果你认为这次判断有误，可以通过「设置 → 关于 53Hz → 联系我们」提交申诉，我们会进行二次复审；也可以调整内容后重新发布，我们会再次审核。",
                    fontFamily = wqyMicrohei,
                    color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.72f),
                    lineHeight = 20.sp
                )
                // The click clears the dialog flag first and then opens SettingsPageActivity at
                // Page.ABOUT, so the dialog is already closed when the user comes back.
                OutlinedButton(
                    onClick = {
                        // 关弹窗 + 跳转设置里的关于页
                        showRejectedDialog.value = false
                        SettingsPageActivity.open(context, SettingsPageActivity.Page.ABOUT)
                    },
                    modifier = Modifier.fillMaxWidth()
                ) {
                    // The button label sets an explicit 18sp size, unlike the paragraphs, which
                    // set only their line height.
                    Text("联系我们", fontFamily = wqyMicrohei, fontSize = 18.sp)
                }
                Text(
                    text = "感谢你的理解和耐心，也感谢你帮助我们一起完善 53Hz。",
                    fontFamily = wqyMicrohei,
                    color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.72f),
                    lineHeight = 20.sp
                )
            }
}
