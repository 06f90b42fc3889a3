/*
 * Shows a Material 3 alert dialog that states the purpose of a permission request, with the caller
 * supplying the purpose text and both callbacks. The dialog keeps no state of its own, so it stays
 * on screen for as long as it is composed, and the caller must stop composing it from onConfirm or
 * onDismiss.
 */
package sg.weltevio.next.ui.components

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import sg.weltevio.next.ui.theme.TextPrimary
import sg.weltevio.next.ui.theme.TextSecondary
import sg.weltevio.next.ui.theme.wqyMicrohei

/**
 * The title defaults to a photo-album permission request, while purpose has no default and must
 * always be passed.
 */
@Composable
fun PermissionPurposeDialog(
    title: String = "申请相册权限",
    purpose: String,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit
) {
    // Tapping outside or pressing back runs the same onDismiss as the refuse button, so callers
    // cannot tell these apart.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onConfirm) {
                // The agree button only calls onConfirm, and requesting the permission itself is
                // left to the caller.
                Text("同意")
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text("拒绝")
            }
        },
        title = {
            Text(
                text = title,
                style = MaterialTheme.typography.titleMedium.copy(
                    color = TextPrimary,
                    fontWeight = FontWeight.Bold,
                    fontFamily = wqyMicrohei
                )
            )
        },
        text = {
            Text(
                text = purpose,
                style = MaterialTheme.typography.bodyMedium.copy(
                    color = TextSecondary,
                    lineHeight = 22.sp,
                    fontFamily = wqyMicrohei
                )
            )
        },
        containerColor = Color.White,
        titleContentColor = TextPrimary,
        textContentColor = TextSecondary
    )
}
