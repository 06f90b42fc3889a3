/*
 * Draws a compact reply preview as a composable lambda: a row with a thin coloured bar, then
 * either a photo thumbnail or up to two lines of text, and an optional locate button. Every input
 * is fixed at construction, so each invoke lays out the same content from the captured flags. The
 * row's intrinsic minimum height gives the bar a definite height to fill, so it stretches to match
 * the body beside it.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import sg.weltevio.next.ui.theme.TextSecondary

/**
 * Holds the reply's display flags and content so the preview can be passed wherever a composable
 * no-argument lambda is expected.
 */
internal class ReplyPreviewCardLambda(
    private val isDark: Boolean,
    private val isMe: Boolean,
    private val onLocate: (() -> Unit)?,
    private val hasPhotoPreview: Boolean,
    private val photoPayload: Map<String, Any>?,
    private val text: String
) : @Composable() (() -> Unit) {
    @Composable
    override operator fun invoke() {
        Row(
            modifier = Modifier
                .padding(horizontal = 10.dp, vertical = 6.dp)
                .height(IntrinsicSize.Min), // Ensures the bar matches text height
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {

            // 1. The Left Vertical Bar
            val barColor = if (isDark) {
                // In dark theme the bar uses the muted onSurfaceVariant colour whoever sent the
                // message; isMe only changes the colour in light theme.
                MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.7f)
            } else {
                if (isMe) MaterialTheme.colorScheme.primary.copy(alpha = 0.7f) else Color.Black.copy(alpha = 0.4f)
            }

            Box(
                modifier = Modifier
                    .width(3.dp) // The thin vertical line
                    .fillMaxHeight() // Matches the height of the text content
                    .heightIn(min = 16.dp) // Ensures a minimum height even if text is short
                    .background(barColor, RoundedCornerShape(2.dp))
            )

            // The body after this gap is weighted with fill = false, so it takes only the width it
            // needs but can shrink to leave room for the locate button.
            Spacer(Modifier.width(6.dp))

            // 2. The Body Content (Text or Photo)
            Box(
                modifier = Modifier.weight(1f, fill = false),
                contentAlignment = Alignment.TopStart
            ) {
                // A photo is shown only when the flag is set and a payload exists; a set flag with
                // a null payload falls back to the text.
                if (hasPhotoPreview && photoPayload != null) {
                    ReplyPhotoThumbnail(photoPayload = photoPayload)
                } else {
                    val textColor = if (isDark) {
                        MaterialTheme.colorScheme.onSurfaceVariant
                    } else {
                        TextSecondary.copy(alpha = 0.9f)
                    }

                    // Long replies are cut to two lines with an ellipsis, which keeps the card's
                    // height bounded.
                    Text(
                        text = text,
                        color = textColor,
                        fontSize = 12.sp,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis
                    )
                }
            }

            // 3. Locate Button (Optional)
            if (onLocate != null) {
                Spacer(Modifier.width(4.dp))
                // Aligned to the top instead of the row's vertical centre, so the 40 dp tap target
                // stays level with the first line; onLocate is passed straight through as the
                // click handler.
                IconButton(
                    onClick = onLocate,
                    modifier = Modifier.align(Alignment.Top).size(40.dp),
                    content = ComposableSingletonsChatDetailScreen.lambda30
                )
            }
        }
    }
}
