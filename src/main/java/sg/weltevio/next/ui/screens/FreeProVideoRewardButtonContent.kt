/*
 * Fills a reward-claim button's row from FreeProUiState, choosing both the leading graphic and the
 * label from the same isClaiming flag so they switch together. As a RowScope extension it must be
 * called inside a Row, which places the graphic, an 8 dp gap and the text in order.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Redeem
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import sg.weltevio.next.data.model.FreeProTierDto
import sg.weltevio.next.ui.viewmodel.FreeProUiState

// Content of the video reward claim button: a spinner while claiming, otherwise a gift icon.
@Composable
internal fun RowScope.FreeProVideoRewardButtonContent(
    state: FreeProUiState,
    palette: XhsPalette,
    claimNow: FreeProTierDto,
) {
    // The spinner is 16 dp and the icon 18 dp, so the leading slot narrows by 2 dp while claiming.
    if (state.isClaiming) {
        CircularProgressIndicator(
            modifier = Modifier.size(16.dp),
            color = palette.inkSoft,
            strokeWidth = 2.dp,
        )
    } else {
        Icon(
            imageVector = Icons.Default.Redeem,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
        )
    }
    Spacer(Modifier.width(8.dp))
    // claimNow.reward.text appears only in the idle label; the claiming label ignores claimNow.
    Text(
        if (state.isClaiming) "正在领取 Pro…"
        else "现在领 ${claimNow.reward.text} Pro",
        fontSize = 15.sp,
        fontWeight = FontWeight.Medium,
        fontFamily = HandFont,
    )
}
