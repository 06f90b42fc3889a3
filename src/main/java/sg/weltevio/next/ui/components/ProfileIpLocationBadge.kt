/*
 * Shows a location string as a pill-shaped, outlined chip. Tapping the chip sets a remembered
 * flag, and while that flag is true an alert dialog is composed alongside it. Confirming or
 * dismissing the dialog clears the flag again.
 */
package sg.weltevio.next.ui.components

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import sg.weltevio.next.ui.theme.wqyMicrohei

@Composable
fun ProfileIpLocationBadge(location: String, modifier: Modifier = Modifier) {
    // Starts false, so no dialog shows until the first tap. Because this uses remember and not
    // rememberSaveable, the flag survives recomposition but resets when the activity is recreated.
    var showExplanation by remember { mutableStateOf(false) }
    Surface(
        modifier = modifier,
        onClick = { showExplanation = true },
        shape = RoundedCornerShape(999.dp),
        color = Color.White,
        contentColor = MaterialTheme.colorScheme.primary,
        shadowElevation = 0.dp,
        border = androidx.compose.foundation.BorderStroke(1.dp, MaterialTheme.colorScheme.primary)
    ) {
        Text(
            text = location,
            modifier = Modifier.padding(horizontal = 11.dp, vertical = 3.dp),
            fontSize = 12.sp,
            fontWeight = FontWeight.Medium,
            fontFamily = wqyMicrohei,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
    }

    if (showExplanation) {
        AlertDialog(
            onDismissRequest = { showExplanation = false },
            confirmButton = {
                TextButton(onClick = { showExplanation = false }) {
                    Text("ÖÀµÀ£¬Öª¾­ÁË")
                }
            },
            title = { Text("ipÀ´Ô´²»¿É¾ö¶¨ÄúµÄvirtue") },
            text = { Text("¾ßÌåÇé¿öÈ¡¾ö ip µØÍøÔ­Òò ±¾²¿·ÖºöÂÔ") }
        )
    }
}
