package sg.weltevio.next.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import sg.weltevio.next.ui.theme.appThemeFill
import sg.weltevio.next.ui.theme.wqyMicrohei

/**
 * Dark mode is read from the theme's background luminance, not the system setting, so these card
 * colors follow whatever scheme MaterialTheme currently provides.
 */
@Composable
private fun isAppDarkTheme(): Boolean = MaterialTheme.colorScheme.background.luminance() < 0.5f

@Composable
private fun progressCardBackground(): Color = Color(if (isAppDarkTheme()) 0xFF2A2A2D else 0xFFF1F1F1)

@Composable
private fun progressCardTrack(): Color = Color(if (isAppDarkTheme()) 0xFF3D3D40 else 0xFFDDDDDD)

@Composable
private fun progressCardIndicator(): Color = appThemeFill().fill

/**
 * The bar is clamped to 0..1, while the label shows the raw numbers. Example: 3 of 4 gives 0.75. 5
 * of 4 gives a full bar. With a total of 0, a current of 5 also fills the bar but reads "5 / 0".
 */
@Composable
private fun ProgressCard(title: String, current: Int, total: Int) {
    // A total below 1 is treated as 1 so the division never hits zero.
    val ratio = (current.toFloat() / total.coerceAtLeast(1)).coerceIn(0f, 1f)
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        color = progressCardBackground()
    ) {
        Column(modifier = Modifier.padding(horizontal = 16.dp, vertical = 14.dp)) {
            Row(verticalAlignment = androidx.compose.ui.Alignment.CenterVertically) {
                // Weight 1 lets the title take all spare width, keeping the count pinned to the
                // right edge.
                Text(
                    title,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = wqyMicrohei,
                    modifier = Modifier.weight(1f)
                )
                Text(
                    "$current / $total",
                    fontSize = 13.sp,
                    fontFamily = wqyMicrohei,
                    color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.7f)
                )
            }
            Spacer(modifier = Modifier.height(10.dp))
            LinearProgressIndicator(
                progress = { ratio },
                modifier = Modifier.fillMaxWidth().height(6.dp),
                color = progressCardIndicator(),
                trackColor = progressCardTrack()
            )
        }
    }
}
