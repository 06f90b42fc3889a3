/*
 * Draws a white, centred app bar for WebViewActivity, with the title in bold Primary and a back
 * arrow that closes the activity.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import sg.weltevio.next.ui.theme.Primary
import sg.weltevio.next.ui.theme.wqyMicrohei

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun WebViewActivityAppBar(
    title: String,
    activity: WebViewActivity,
) {
    // The back arrow calls finish rather than stepping back through the WebView's history.
    // remember(activity) keeps one click lambda across recompositions for the same activity.
    CenterAlignedTopAppBar(
        colors = TopAppBarDefaults.centerAlignedTopAppBarColors(
            containerColor = Color.White
        ),
        title = { Text(title, color = Primary, fontWeight = FontWeight.Bold, fontFamily = wqyMicrohei) },
        navigationIcon = {
            IconButton(onClick = remember(activity) { {activity.finish() } }) {
                // The second argument is the icon's content description, which accessibility
                // services read out.
                Icon(Icons.AutoMirrored.Default.ArrowBack, "返回", tint = Primary)
            }
        }
    )
}
