/*
 * Draws the inside of a chat-start button: a leading icon or a small progress spinner, chosen by
 * the shared opening flag, then a fixed bold label. Everything is tinted onPrimary so it stays
 * legible on a primary-colored button.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ChatBubbleOutline
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
private fun ChatButtonContent(
    isOpeningChatState: MutableState<Boolean>
) {
    Row(
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Reading the state here makes the row recompose whenever the flag changes, for example
        // when openChat sets it true before its repository call and false after it.
        if (isOpeningChatState.value) {
            CircularProgressIndicator(
                modifier = Modifier.size(16.dp),
                color = MaterialTheme.colorScheme.onPrimary,
                strokeWidth = 2.dp
            )
        } else {
            // No content description is given because the label text already describes the button;
            // the icon is 18dp, slightly larger than the 16dp spinner.
            Icon(
                imageVector = Icons.Outlined.ChatBubbleOutline,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = MaterialTheme.colorScheme.onPrimary
            )
        }
        // The 8dp spacer keeps the label apart from either indicator.
        Spacer(Modifier.width(8.dp))
        Text(
            "开始聊天",
            color = MaterialTheme.colorScheme.onPrimary,
            fontSize = 15.sp,
            fontWeight = FontWeight.Bold
        )
    }
}
