package sg.weltevio.next.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Placeholder skeleton for the diary's social sections.
@Composable
fun DiarySocialSectionsSkeleton(modifier: Modifier = Modifier) {
    // One shared tint at 6% of onSurface keeps every block faint and follows light or dark theme.
    val color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.06f)
    Column(modifier = modifier) {
        // Only the first row gets bottom padding, so the group leaves no trailing gap.
        repeat(2) { index ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = if (index == 0) 8.dp else 0.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Box(modifier = Modifier.size(20.dp).background(color, CircleShape))
                Spacer(Modifier.width(8.dp))
                // Widths differ per row so the two rows don't look identical.
                Box(
                    modifier = Modifier
                        .width(if (index == 0) 168.dp else 132.dp)
                        .height(12.dp)
                        .background(color, RoundedCornerShape(4.dp))
                )
            }
        }
        // Fixed gap that separates the two groups.
        Spacer(Modifier.height(32.dp))
        repeat(2) { index ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = if (index == 0) 14.dp else 0.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                Box(modifier = Modifier.size(36.dp).background(color, CircleShape))
                Spacer(Modifier.width(10.dp))
                // weight(1f) gives this column whatever width remains after the 36dp circle and
                // 10dp gap, so the fillMaxWidth fractions below are fractions of that remainder.
                Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    Box(
                        modifier = Modifier
                            .width(if (index == 0) 76.dp else 96.dp)
                            .height(12.dp)
                            .background(color, RoundedCornerShape(4.dp))
                    )
                    Spacer(Modifier.height(7.dp))
                    // Sized as a fraction of the column, not fixed dp, so it scales with screen
                    // width: a 300dp column gives 246dp for the first row, 192dp for the second.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth(if (index == 0) 0.82f else 0.64f)
                            .height(14.dp)
                            .background(color, RoundedCornerShape(4.dp))
                    )
                    Spacer(Modifier.height(7.dp))
                    Box(
                        modifier = Modifier
                            .width(72.dp)
                            .height(9.dp)
                            .background(color, RoundedCornerShape(3.dp))
                    )
                }
            }
        }
    }
}
