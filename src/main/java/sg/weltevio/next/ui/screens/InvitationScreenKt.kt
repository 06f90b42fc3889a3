/*
 * Draws one draft post as a padded card in two sections, the title and then the body, each with a
 * label row, two action pills and the animated text below. The composable holds no state: it reads
 * the post and palette it is given and passes every tap straight to the caller's callbacks. The
 * caller must therefore handle copying and rerolling and hand back a new post, and only then does
 * the text change. Colours come from the palette, and section labels and the closing hint use
 * HandFont.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Casino
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import sg.weltevio.next.xhs.XhsPost

// Card showing the title and body of a generated post, with copy and reroll actions.
@Composable
internal fun DraftCard(
    post: XhsPost,
    palette: XhsPalette,
    onCopyTitle: () -> Unit,
    onCopyBody: () -> Unit,
    onRerollTitle: () -> Unit,
    onRerollAll: () -> Unit,
) {
    // The card fills the available width, and its paper fill and line-coloured border both come
    // from the palette, so a different palette restyles it without layout changes.
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        color = palette.paper,
        border = BorderStroke(1.dp, palette.line),
        shadowElevation = 1.dp,
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            // The label gets weight 1f, so it takes all the leftover width and pushes both pills
            // to the right end of the row.
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = "标题",
                    modifier = Modifier.weight(1f),
                    color = palette.inkSoft,
                    fontSize = 13.sp,
                    fontFamily = HandFont,
                )
                // The reroll and copy pills only forward their callbacks; the copy pill is passed
                // primary = true so the two actions can be told apart.
                Pill(
                    text = "换一个",
                    palette = palette,
                    icon = Icons.Filled.Casino,
                    onClick = onRerollTitle,
                )
                Spacer(modifier = Modifier.width(8.dp))
                Pill(
                    text = "复制标题",
                    palette = palette,
                    icon = Icons.Filled.ContentCopy,
                    primary = true,
                    onClick = onCopyTitle,
                )
            }
            Spacer(modifier = Modifier.height(8.dp))
            // Keyed on the title string alone, so the title crossfades only when the new string
            // differs by equals, not whenever a new post object arrives.
            AnimatedContent(
                targetState = post.title,
                transitionSpec = { fadeIn() togetherWith fadeOut() },
                label = "xhs_title",
            ) { title ->
                Text(
                    text = title,
                    color = palette.ink,
                    style = MaterialTheme.typography.headlineSmall.copy(fontWeight = FontWeight.Black),
                )
            }

            // The 14dp vertical padding on the divider also serves as the gap between the title
            // section and the body section.
            HorizontalDivider(
                modifier = Modifier.padding(vertical = 14.dp),
                color = palette.line,
            )

            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = "正文",
                    modifier = Modifier.weight(1f),
                    color = palette.inkSoft,
                    fontSize = 13.sp,
                    fontFamily = HandFont,
                )
                Pill(
                    text = "换一篇",
                    palette = palette,
                    icon = Icons.Filled.Refresh,
                    onClick = onRerollAll,
                )
                Spacer(modifier = Modifier.width(8.dp))
                Pill(
                    text = "复制正文",
                    palette = palette,
                    icon = Icons.Filled.ContentCopy,
                    primary = true,
                    onClick = onCopyBody,
                )
            }
            Spacer(modifier = Modifier.height(8.dp))
            // Keyed on the whole post rather than on its body, so any change that makes the new
            // post unequal starts a body crossfade, even a title-only reroll that leaves the body
            // text the same.
            AnimatedContent(
                targetState = post,
                transitionSpec = { fadeIn() togetherWith fadeOut() },
                label = "xhs_body",
            ) { selected ->
                Text(
                    text = selected.body,
                    color = palette.ink,
                    style = MaterialTheme.typography.bodyLarge,
                )
            }
            Spacer(modifier = Modifier.height(12.dp))
            // Static hint text: paste the title into a title field if there is one, otherwise put
            // it on the body's first line, and topics are copied along with the body.
            Text(
                text = "有标题栏就分开粘贴；没有的话，把标题放在正文第一行。话题会随正文一起复制，可按平台习惯调整。",
                color = palette.inkSoft,
                fontSize = 12.sp,
                fontFamily = HandFont,
                lineHeight = 18.sp,
            )
        }
    }
}
