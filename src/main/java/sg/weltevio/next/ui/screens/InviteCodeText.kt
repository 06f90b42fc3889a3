/*
 * Shows the current user's invite code as a full-width, centered, bold 24sp line.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp
import sg.weltevio.next.domain.model.User

@Composable
internal fun InviteCodeText(user: State<User?>) {
    // Reads user.value during composition, so the text recomposes when the user changes and is
    // empty while the user or its code is null.
    Text(
        text = user.value?.inviteCode.orEmpty(),
        modifier = Modifier.fillMaxWidth(),
        fontSize = 24.sp,
        fontWeight = FontWeight.Bold,
        textAlign = TextAlign.Center
    )
}
