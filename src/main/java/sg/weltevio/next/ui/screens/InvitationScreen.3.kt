package sg.weltevio.next.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import sg.weltevio.next.R

/**
 * Built once per file, so every header and badge shares one FontFamily.
 */
private val StickerFont = FontFamily(Font(R.font.zcool_kuaile_regular))

@Composable
fun StepHeader(number: String, title: String, palette: XhsPalette, modifier: Modifier = Modifier) {
    Row(modifier, verticalAlignment = Alignment.CenterVertically) {
        Box(
            Modifier.size(26.dp).clip(CircleShape).background(palette.ink),
            contentAlignment = Alignment.Center,
        ) {
            // The number is a String, so the caller decides how to format it.
            Text(number, color = palette.page, fontSize = 14.sp, fontFamily = StickerFont)
        }
        Spacer(Modifier.width(10.dp))
        Text(title, color = palette.ink, fontSize = 21.sp, fontFamily = StickerFont)
    }
}

@Composable
fun Pill(
    text: String,
    palette: XhsPalette,
    modifier: Modifier = Modifier,
    leading: ImageVector? = null,
    primary: Boolean = false,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    // RoundedCornerShape(50) takes a percentage, so every corner is half the height and the pill
    // has fully round ends at any size.
    Surface(
        onClick = onClick,
        modifier = modifier,
        enabled = enabled,
        shape = RoundedCornerShape(50),
        color = if (primary) palette.ink else Color.Transparent,
        border = BorderStroke(1.dp, if (primary) palette.ink else palette.line),
    ) {
        Row(
            Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (leading != null) {
                // The content description is null because the label text beside the icon already
                // names the action.
                Icon(leading, null, Modifier.size(14.dp), tint = if (primary) palette.page else palette.ink)
                Spacer(Modifier.width(5.dp))
            }
            Text(text, color = if (primary) palette.page else palette.ink, fontSize = 12.sp, fontFamily = HandFont)
        }
    }
}
