package sg.weltevio.next.ui.screens

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import sg.weltevio.next.xhs.XhsImageTips
import sg.weltevio.next.xhs.XhsPostAngle

@Composable
private fun ScreenshotNote(
    angle: XhsPostAngle,
    palette: XhsPalette,
) {
    // Keyed on angle so the plan is rebuilt only when the angle changes, not on every
    // recomposition.
    val plan = remember(angle) { XhsImageTips.plan(angle) }
    StickyNote(color = palette.pink, palette = palette, scale = 0.8f) {
        Text("内页截这几张 📸", color = palette.ink, fontSize = 18.sp, fontFamily = stickerFont)
        Spacer(Modifier.height(8.dp))
        // An empty screenshot list renders no rows, but the header and cautions box still show.
        plan.screenshots.forEachIndexed { i, s ->
            Row(Modifier.padding(vertical = 3.dp)) {
                // Shifts the zero-based index so the list reads 1, 2, 3.
                Text("${i + 1}.", color = palette.ink, fontSize = 14.sp, fontFamily = handFont, lineHeight = 21.sp)
                Spacer(Modifier.width(6.dp))
                Text(s, color = palette.ink, fontSize = 14.sp, fontFamily = handFont, lineHeight = 21.sp)
            }
        }
        Spacer(Modifier.height(10.dp))
        Column(
            Modifier.fillMaxWidth()
                .border(1.dp, palette.ink.copy(alpha = 0.25f), RoundedCornerShape(8.dp))
                .padding(12.dp),
        ) {
            Text("⚠️ 截图前注意", color = palette.ink, fontSize = 13.sp, fontFamily = handFont)
            Spacer(Modifier.height(4.dp))
            // Cautions come from XhsImageTips, not the plan, so every angle shows the same list.
            XhsImageTips.cautions.forEach { Text("· $it", color = palette.ink, fontSize = 13.sp, fontFamily = handFont, lineHeight = 20.sp) }
        }
    }
}
