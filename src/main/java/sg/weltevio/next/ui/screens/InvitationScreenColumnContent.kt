/*
 * Lays out a full-width column with a bold heading, a wrapping row of platform buttons and a
 * smaller hint line. The children are spaced 8 dp apart. The FlowRow hands its scope to
 * InvitationPlatformsRowContent, which supplies one button per platform.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The opt-in is required by FlowRow and FlowRowScope, which are experimental layout API.
 */
@OptIn(ExperimentalLayoutApi::class)
internal class InvitationScreenColumnContent(
    private val palette: XhsPalette,
    private val context: Context,
) {
    @Composable
    operator fun invoke() {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp, vertical = 10.dp)
                .navigationBarsPadding(),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(
                text = "选个平台，发出去",
                fontFamily = HandFont,
                color = palette.ink,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
            )
            // Buttons that don't fit on one line wrap to the next. There is an 8 dp gap between
            // buttons within a line and also between lines.
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                content = { InvitationPlatformsRowContent(context, palette)(this) },
            )
            // The softer ink color and 12 sp size set this hint below the 14 sp bold heading.
            Text(
                text = "先复制文案、保存配图，再选个平台",
                fontFamily = HandFont,
                color = palette.inkSoft,
                fontSize = 12.sp,
            )
        }
    }
}
