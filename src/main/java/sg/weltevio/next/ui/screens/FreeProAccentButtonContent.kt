/*
 * Renders the inside of a row-shaped button: a leading progress spinner or icon, an 8 dp gap, then
 * a centered label. The state, the primaryClaims flag and the palette are fixed at construction.
 * invoke emits the three pieces in order into the caller's RowScope, so the spinner and the label
 * both reflect the same FreeProUiState snapshot.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Redeem
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import sg.weltevio.next.ui.viewmodel.FreeProUiState

internal class FreeProAccentButtonContent(
    private val state: FreeProUiState,
    private val primaryClaims: Boolean,
    private val palette: XhsPalette
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        // Show a spinner while a video plays or while the primary action is claiming.
        if (state.isBusy || state.isClaiming && primaryClaims) {
            CircularProgressIndicator(
                modifier = Modifier.size(16.dp),
                color = palette.inkSoft,
                strokeWidth = 2.dp
            )
        } else {
            // When not busy, the icon is Redeem for the primary claim button and PlayArrow
            // otherwise.
            Icon(
                imageVector = if (primaryClaims) Icons.Default.Redeem else Icons.Default.PlayArrow,
                contentDescription = null,
                modifier = Modifier.size(18.dp)
            )
        }
        Spacer(Modifier.width(8.dp))
        Text(
            text = videoButtonTitle(state),
            fontSize = 15.sp,
            fontFamily = HandFont,
            fontWeight = FontWeight.Medium,
            textAlign = TextAlign.Center
        )
    }
}
