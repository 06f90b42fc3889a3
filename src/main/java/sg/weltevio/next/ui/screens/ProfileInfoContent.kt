/*
 * Shows a profile block: a bold line in the theme's primary colour with the user's number, then a
 * fixed 21sp paragraph about what that number means, both in wqyMicrohei, stacked top-to-bottom
 * and start-aligned.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import sg.weltevio.next.domain.model.User
import sg.weltevio.next.ui.theme.wqyMicrohei

@Composable
internal fun ProfileInfoContent(userState: State<User?>) {
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Reading the State's value inside this composable subscribes it, so the heading
        // recomposes when the user loads or changes.
        val user = userState.value
        // A null user yields a null id here, so both cases reach the same fallback branch below.
        val userId = user?.id
        // Falls back to a generic line while the user or its id is not known yet
        val userText = if (userId != null) {
            "你是 53Hz 的第 $userId 号用户。"
        } else {
            "这是你在 53Hz 的专属用户编号。"
        }
        Text(
            text = userText,
            color = MaterialTheme.colorScheme.primary,
            fontWeight = FontWeight.Bold,
            fontFamily = wqyMicrohei
        )
        // Keeps a 12dp gap between the heading and the paragraph.
        Spacer(modifier = Modifier.height(12.dp))
        Text(
            text = "这个数字记录着你来到这里的顺序，也是一枚只属于你的永久纪念。谢谢你在茫茫人海中选择停留。愿你写下的心情被认真听见，也愿你遇见懂你的同频。",
            fontFamily = wqyMicrohei,
            fontSize = 21.sp
        )
    }
}
