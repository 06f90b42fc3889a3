package sg.weltevio.next.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import sg.weltevio.next.R
import sg.weltevio.next.xhs.XhsPostAngle

// Hand-written font shared by the notes, tips and chips.
val HandFont = FontFamily(Font(R.font.xiaolai_regular))

@Composable
private fun IntroNote(palette: XhsPalette) {
    StickyNote(color = palette.yellow, palette = palette, rotation = -1.2f) {
        Text(
            "一分钟，准备好一篇帖子 ✍️",
            color = palette.ink,
            fontSize = 22.sp,
            fontFamily = StickerFont,
        )
        Spacer(Modifier.height(8.dp))
        // A 22sp line height on 14sp text gives about 1.57x spacing for the two-line body copy.
        Text(
            "自从有了邀请码，很多用户主动在社交媒体帮我们安利。有人靠一篇帖子认识了几十个新朋友，" +
                "Pro 直接攒到了好几年。",
            color = palette.ink,
            fontSize = 14.sp,
            fontFamily = HandFont,
            lineHeight = 22.sp,
        )
        Spacer(Modifier.height(6.dp))
        Text(
            "我们把这些帖子的写法整理成了这个小工具：挑个角度 → 复制标题和正文 → " +
                "配几张图 → 发出去，一分钟搞定。",
            color = palette.ink,
            fontSize = 14.sp,
            fontFamily = HandFont,
            lineHeight = 22.sp,
        )
        Spacer(Modifier.height(12.dp))
        Text("你也能写个爆款帖！", color = palette.accent, fontSize = 20.sp, fontFamily = StickerFont)
    }
}

@Composable
private fun PostingTip(palette: XhsPalette) {
    // Background and border share one 12dp shape so the outline follows the filled corners.
    // Padding comes after both, so they cover the padded area too.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(palette.paper, RoundedCornerShape(12.dp))
            .border(1.dp, palette.line, RoundedCornerShape(12.dp))
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text(
            "💡 小 tip",
            color = palette.inkSoft,
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = HandFont,
        )
        Text(
            "正文和图里都别写 App 的名字，名字和邀请码留到评论区或私信里再说。",
            color = palette.inkSoft,
            fontSize = 13.sp,
            fontFamily = HandFont,
            lineHeight = 19.sp,
        )
    }
}

@Composable
private fun AngleChips(
    selected: XhsPostAngle,
    palette: XhsPalette,
    onSelect: (XhsPostAngle) -> Unit,
) {
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // One chip per XhsPostAngle entry, in declaration order, so a new entry shows up here
        // without touching this loop.
        for (angle in XhsPostAngle.entries) {
            val isSelected = angle == selected
            // A click only reports the angle through onSelect. The highlight moves only once the
            // caller passes that angle back as selected.
            Surface(
                onClick = { onSelect(angle) },
                shape = RoundedCornerShape(18.dp),
                color = if (isSelected) palette.ink else palette.paper,
                border =
                    BorderStroke(
                        width = 1.dp,
                        color = if (isSelected) palette.ink else palette.line,
                    ),
            ) {
                AngleChipContent(angle, isSelected, palette)
            }
        }
    }
}

@Composable
private fun AngleChipContent(
    angle: XhsPostAngle,
    isSelected: Boolean,
    palette: XhsPalette,
) {
    Column(
        modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        Text(
            angleLabel(angle),
            color = if (isSelected) palette.paper else palette.ink,
            fontFamily = HandFont,
            fontWeight = FontWeight.Bold,
            fontSize = 13.sp,
        )
        // On the dark selected fill, the hint uses paper at 75% alpha so it stays fainter than the
        // label, as inkSoft does on unselected chips.
        Text(
            angleHint(angle),
            color = if (isSelected) palette.paper.copy(alpha = 0.75f) else palette.inkSoft,
            fontFamily = HandFont,
            fontSize = 10.sp,
            lineHeight = 13.sp,
        )
    }
}
