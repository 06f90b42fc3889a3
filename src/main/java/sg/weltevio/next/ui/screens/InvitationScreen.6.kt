package sg.weltevio.next.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Casino
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.random.Random
import sg.weltevio.next.xhs.XhsAfterPost

/**
 * "发完了"那张 sticky：发帖步骤引导 + 随机一组回复模板（每条自带邀请码），点一下即可复制。
 * 邀请码还没拿到时，显示加载中或错误提示，出错时可以重试。
 */
@Composable
private fun AfterPostNote(
    palette: XhsPalette,
    inviteCode: String?,
    codeError: String?,
    random: Random,
    onCopyReply: (XhsAfterPost.Reply) -> Unit,
    onRetryCode: () -> Unit,
) {
    // Kept across recompositions and only replaced by the button below, so the shown batch does
    // not change on each redraw.
    var picks by remember { mutableStateOf(XhsAfterPost.pick(random)) }
    StickyNote(palette.green, palette, rotation = -0.6f) {
        Text("名字和邀请码，都留到评论区 🌱", color = palette.ink, fontSize = 18.sp, fontFamily = stickerFont)
        Spacer(Modifier.height(8.dp))
        XhsAfterPost.steps.forEachIndexed { index, step ->
            Row(Modifier.padding(vertical = 3.dp)) {
                Text("${index + 1}.", color = palette.ink, fontSize = 14.sp, fontFamily = handFont, lineHeight = 21.sp)
                Spacer(Modifier.width(6.dp))
                Text(step, color = palette.ink, fontSize = 14.sp, fontFamily = handFont, lineHeight = 21.sp)
            }
        }

        Spacer(Modifier.height(12.dp))
        // 随机回复模板，每条自带邀请码：可以直接复制后作为评论的一部分发出去。
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("回复模板（点一下复制，已带邀请码）", Modifier.weight(1f), palette.inkSoft, 13.sp, fontFamily = handFont)
            Pill("换一批", palette, icon = Icons.Default.Casino) {
                // The current batch is handed to pick along with the shared random.
                picks = XhsAfterPost.pick(random, picks)
            }
        }
        // A blank code counts as not loaded, the same as null. A null codeError means still
        // loading, not failed.
        if (inviteCode.isNullOrBlank()) {
            Spacer(Modifier.height(6.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    if (codeError != null) "邀请码没加载到：$codeError" else "正在加载你的邀请码…",
                    Modifier.weight(1f), palette.inkSoft, 12.sp, fontFamily = handFont,
                )
                // Retry is offered only once an error is reported, not while loading.
                if (codeError != null) {
                    Spacer(Modifier.width(8.dp))
                    Pill("重试", palette, icon = Icons.Default.Refresh, onClick = onRetryCode)
                }
            }
        }
        // Replies still show and stay tappable while the code is missing. render then gets that
        // null or blank value.
        picks.forEach { reply ->
            Spacer(Modifier.height(8.dp))
            // clip comes before background so the fill gets rounded corners. clickable comes
            // before padding so the padded area is tappable too.
            Row(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(palette.paper)
                    .clickable { onCopyReply(reply) }.padding(horizontal = 12.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // weight(1f) takes the leftover width so the copy icon stays at the right edge.
                Column(Modifier.weight(1f)) {
                    Text(reply.label, color = palette.inkSoft, fontSize = 11.sp, fontFamily = handFont)
                    Spacer(Modifier.height(2.dp))
                    Text(reply.render(inviteCode), color = palette.ink, fontSize = 13.sp, fontFamily = handFont, lineHeight = 20.sp)
                }
                Spacer(Modifier.width(8.dp))
                Icon(Icons.Default.ContentCopy, "复制", Modifier.size(16.dp), tint = palette.inkSoft)
            }
        }

    }
}
