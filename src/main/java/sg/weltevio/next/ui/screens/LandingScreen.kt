/*
 * Renders the app's landing screen: a brand title with a logo and a tagline on the left, and a red
 * "继续" button in the bottom-right corner. The button's enabled state comes from the stored
 * privacy-consent flag, which is read once at the start of composition, and pressing it hands
 * control to the caller through onContinue.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import sg.weltevio.next.data.local.PrivacyConsentStore
import sg.weltevio.next.ui.components.NextButton
import sg.weltevio.next.ui.theme.ThemeRed
import sg.weltevio.next.ui.theme.wqyMicrohei

@Composable
fun LandingScreen(onContinue: () -> Unit) {
    // This value is read when the composable runs and is passed to the button below as its enabled
    // flag, so the button's state follows whatever the consent store holds at that point.
    val hasAccepted = PrivacyConsentStore.hasAccepted.value

    // The outer box fills the screen, and its 40dp horizontal padding insets both the text column
    // and the button from the side edges.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .padding(horizontal = 40.dp)
    ) {
        // 左侧中间区域
        Column(
            modifier = Modifier
                .align(Alignment.CenterStart)
                .padding(bottom = 100.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // "53Hz" 文字和 logo 在同一行
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Bottom
            ) {
                Text(
                    text = "53Hz",
                    fontSize = 68.sp,
                    fontWeight = FontWeight.Normal,
                    color = MaterialTheme.colorScheme.onBackground,
                    letterSpacing = 4.sp,
                    fontFamily = wqyMicrohei
                )

                Spacer(modifier = Modifier.width(12.dp))

                // logo 图片，底部对齐
                val context = LocalContext.current
                // The logo loads asynchronously from the app's bundled assets through the
                // android_asset file URI and crossfades in. Its fixed 80dp size keeps the row's
                // layout the same before and after the image arrives.
                AsyncImage(
                    model = ImageRequest.Builder(context)
                        .data("file:///android_asset/logo.png")
                        .crossfade(true)
                        .build(),
                    contentDescription = "Logo",
                    modifier = Modifier.size(80.dp)
                )
            }

            Spacer(modifier = Modifier.height(16.dp))

            // 标语
            Text(
                text = "在世界上最空旷的波段，\n找到你的同频",
                fontSize = 18.sp,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                lineHeight = 28.sp,
                fontFamily = wqyMicrohei
            )
        }

        // 右下角继续按钮
        Box(
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .padding(bottom = 60.dp)
        ) {
            // The button's enabled flag is tied to hasAccepted, and its onClick is the caller's
            // onContinue, so the screen itself does not navigate.
            NextButton(
                text = "继续",
                onClick = onContinue,
                enabled = hasAccepted,
                containerColor = ThemeRed,
                contentColor = Color.White
            )
        }
    }
}
