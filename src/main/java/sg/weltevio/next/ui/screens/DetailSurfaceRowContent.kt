/*
 * Draws a compact inline row of a coffee icon, a short text label and a right chevron. All three
 * share one colour chosen by the selection state.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import sg.weltevio.next.ui.icons.AppIcon
import sg.weltevio.next.ui.icons.AppIcons
import sg.weltevio.next.ui.icons.LucidIcon
import sg.weltevio.next.ui.theme.ThemeFill
import sg.weltevio.next.ui.theme.wqyMicrohei

/**
 * When selected is true, all three elements take themeFill.onFill; otherwise they use
 * primaryColor.
 */
@Composable
internal fun DetailSurfaceRow(
    selected: Boolean,
    themeFill: ThemeFill,
    primaryColor: Color,
) {
    // 8.dp horizontal padding plus 3.dp gaps between items; vertical centring lines up the 13.dp
    // and 11.dp icons with the 11.sp text.
    Row(
        modifier = Modifier.padding(horizontal = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(3.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A null content description makes screen readers skip this icon, leaving the text to
        // carry its meaning.
        AppIcon(
            LucidIcon.Coffee,
            contentDescription = null,
            modifier = Modifier.size(13.dp),
            tint = if (selected) themeFill.onFill else primaryColor,
        )
        Text(
            text = "续杯",
            color = if (selected) themeFill.onFill else primaryColor,
            fontSize = 11.sp,
            fontWeight = FontWeight.Medium,
            fontFamily = wqyMicrohei,
        )
        // Unlike the coffee icon, the chevron has a content description, so screen readers
        // announce it.
        AppIcon(
            AppIcons.ChevronRight,
            contentDescription = "滑动到同频续杯",
            modifier = Modifier.size(11.dp),
            tint = if (selected) themeFill.onFill else primaryColor,
        )
    }
}
