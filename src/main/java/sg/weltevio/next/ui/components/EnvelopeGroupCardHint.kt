/*
 * Shows a dimmed hint line set in the theme's wqyMicrohei font, with wording that depends on
 * isReviewing.
 */
package sg.weltevio.next.ui.components

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import sg.weltevio.next.ui.theme.wqyMicrohei

internal class EnvelopeGroupCardHint(private val isReviewing: Boolean) {
    @Composable
    operator fun invoke() {
        val currentIsReviewing = isReviewing
        // During review the text says this takes a few minutes and to check back later; otherwise
        // it says matches will appear here once found.
        val hintText = if (currentIsReviewing) {
            "大概需要几分钟的时间。你可以稍后再来看下。"
        } else {
            "大概需要几分钟的时间，发现同频后会出现在这里。"
        }
        Text(
            text = hintText,
            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.72f),
            fontFamily = wqyMicrohei,
            lineHeight = 20.sp
        )
    }
}
