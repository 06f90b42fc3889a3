package sg.weltevio.next.ui.screens

import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import sg.weltevio.next.R
import sg.weltevio.next.data.model.InvitationDataResponse

val HandFont = FontFamily(Font(R.font.xiaolai_regular))

// ════════════════════════════════════════════════════════════════════════
// 我的邀请：折叠记录（默认收起，点一下展开）
// ════════════════════════════════════════════════════════════════════════

@Composable
internal fun InviteRecordsFold(
    data: InvitationDataResponse?,
    error: String?,
    palette: XhsPalette,
    onRetry: () -> Unit,
    onCopyCode: (String) -> Unit,
) {
    // Starts collapsed, and plain remember resets it to collapsed whenever this leaves
    // composition.
    var expanded by remember { mutableStateOf(false) }
    // Both null means the request has not finished yet; there is no separate loading flag.
    val loading = data == null && error == null

    // animateContentSize animates the height change when the record panel opens or closes.
    Column(Modifier.fillMaxWidth().animateContentSize()) {
        // 折叠标题行
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(10.dp))
                .clickable { expanded = !expanded }
                .padding(vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            Text("邀请记录", fontSize = 13.sp, fontFamily = HandFont, color = palette.inkSoft)
            Spacer(Modifier.width(4.dp))
            // A 180 degree turn flips the arrow to point up while expanded, and the content
            // description follows the same state.
            Icon(Icons.Filled.ExpandMore,
                if (expanded) "收起" else "展开",
                modifier = Modifier.size(16.dp).rotate(if (expanded) 180f else 0f),
                tint = palette.inkSoft)
        }

        if (expanded) {
            Surface(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp),
                color = palette.paper, border = BorderStroke(1.dp, palette.line)) {
                Column(Modifier.padding(14.dp)) {
                    when {
                        // Order matters: the spinner shows only while both data and error are
                        // null, the error only when no data arrived, and any non-null data lists
                        // records even if an error is also set.
                        loading && data == null -> Row(verticalAlignment = Alignment.CenterVertically) {
                            CircularProgressIndicator(Modifier.size(16.dp),
                                color = palette.inkSoft, strokeWidth = 2.dp)
                            Spacer(Modifier.width(8.dp))
                            Text("加载中…", fontSize = 12.sp, fontFamily = HandFont,
                                color = palette.inkSoft)
                        }
                        error != null && data == null -> {
                            Text(error, fontSize = 12.sp, fontFamily = HandFont,
                                color = palette.inkSoft)
                            Spacer(Modifier.height(8.dp))
                            Pill("重新加载", palette, icon = Icons.Filled.Refresh) { onRetry() }
                        }
                        else -> {
                            // Null data or null records give an empty list, which shows the "no
                            // one yet" message.
                            val records = data?.records.orEmpty()
                            // 总览
                            Text(
                                "成功邀请 ${data?.usedCount ?: 0} 人 · 累计获得 ${data?.rewardDaysTotal ?: 0} 天 Pro",
                                fontSize = 13.sp, fontFamily = HandFont, color = palette.ink)

                            if (records.isEmpty()) {
                                Spacer(Modifier.height(6.dp))
                                Text("还没有人通过你的邀请注册。",
                                    fontSize = 12.sp, fontFamily = HandFont, color = palette.inkSoft)
                            } else {
                                // remember keeps one formatter across recompositions; it uses the
                                // device's default locale.
                                val fmt = remember { SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()) }
                                records.forEach { r ->
                                    Spacer(Modifier.height(8.dp))
                                    // take(4) keeps at most four characters and four asterisks are
                                    // always added, so "ab" shows as "用户 ab****".
                                    Row(verticalAlignment = Alignment.CenterVertically) {
                                        // 被邀请人：截短展示
                                        Text("用户 ${r.invitee.take(4)}****",
                                            fontSize = 12.sp, fontFamily = HandFont, color = palette.ink,
                                            modifier = Modifier.weight(1f))
                                        // createdAt is taken as seconds and times 1000 gives the
                                        // milliseconds Date expects, so 1 becomes 1000.
                                        Text(fmt.format(Date(r.createdAt * 1000)),
                                            fontSize = 11.sp, fontFamily = HandFont, color = palette.inkSoft)
                                        Spacer(Modifier.width(10.dp))
                                        Text("+${r.reward_days} 天",
                                            fontSize = 12.sp, fontFamily = HandFont, color = palette.ink,
                                            fontWeight = FontWeight.Medium)
                                    }
                                }
                            }

                            HorizontalDivider(Modifier.padding(vertical = 12.dp),
                                color = palette.line)
                            // The 30 and 7 day rewards are fixed in this text and not read from
                            // data.
                            Text(
                                "邀请码只放在评论回复和私信里（上面的模板已经带上了），别写进正文和图片。" +
                                "朋友注册时填了它，你得 30 天 Pro，朋友得 7 天。",
                                fontSize = 12.sp, lineHeight = 19.sp, fontFamily = HandFont,
                                color = palette.inkSoft)
                            Spacer(Modifier.height(8.dp))
                            // Null data or a null code gives an empty string, and the button below
                            // is enabled only for a non-blank code.
                            val code = data?.code.orEmpty()
                            Pill("只复制邀请码", palette, icon = Icons.Filled.ContentCopy,
                                enabled = code.isNotBlank()) { onCopyCode(code) }
                        }
                    }
                }
            }
        }
    }
}
