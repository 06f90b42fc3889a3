/*
 * Draws a circular avatar at a fixed size, showing the image at avatarPath when one is given and
 * otherwise the first letter of displayName. A frame from AvatarFrameCatalog, looked up by
 * frameId, is drawn on top when the lookup returns one. The outer Box sets the size and click
 * handling and centres two layers: a clipped circle holding the image or letter, and the frame
 * image scaled and shifted relative to size. Whether a frame is present also sets the border's
 * width and color.
 */
package sg.weltevio.next.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import coil.compose.AsyncImage
import sg.weltevio.next.data.api.NetworkModule

@Composable
fun AvatarWithFrame(
    avatarPath: String?,
    displayName: String?,
    frameId: String?,
    size: Dp,
    modifier: Modifier = Modifier,
    contentDescription: String? = null,
    showBorder: Boolean = false,
    onClick: (() -> Unit)? = null
) {
    // Remembered per frameId, so the catalog lookup runs again only when the id changes; a null
    // result means no overlay and the plain border style.
    val frame = remember(frameId) { AvatarFrameCatalog.find(frameId) }
    // Values starting with "http" are used as-is, others go through resolveMediaUrl, and a null or
    // blank avatarPath gives no image.
    val resolvedUrl = remember(avatarPath) {
        if (!avatarPath.isNullOrBlank()) {
            if (avatarPath.startsWith("http")) avatarPath else NetworkModule.resolveMediaUrl(avatarPath)
        } else {
            null
        }
    }

    Box(
        modifier = modifier
            .size(size)
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier),
        contentAlignment = Alignment.Center
    ) {
        // Circular avatar layer: the image, or the first letter of the display name.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .clip(CircleShape)
                .background(MaterialTheme.colorScheme.primary.copy(alpha = 0.12f))
                .then(
                    if (showBorder) {
                        Modifier.border(
                            width = if (frame == null) 1.5.dp else 0.5.dp,
                            color = if (frame == null) {
                                MaterialTheme.colorScheme.outlineVariant
                            } else {
                                Color.White.copy(alpha = 0.32f)
                            },
                            shape = CircleShape
                        )
                    } else {
                        Modifier
                    }
                ),
            contentAlignment = Alignment.Center
        ) {
            if (resolvedUrl != null) {
                AsyncImage(
                    model = resolvedUrl,
                    contentDescription = contentDescription,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop
                )
            } else {
                // A null or blank name trims to an empty string, so initial is empty and the text
                // falls back to "?".
                val initial = displayName.orEmpty().trim().take(1)
                Text(
                    text = if (initial.isBlank()) "?" else initial,
                    color = MaterialTheme.colorScheme.primary,
                    fontSize = (size.value * 0.38f).sp,
                    fontWeight = FontWeight.Bold
                )
            }
        }

        if (frame != null) {
            Image(
                painter = painterResource(frame.drawableRes),
                contentDescription = null,
                modifier = Modifier
                    .requiredSize(size * frame.overlayScale)
                    .offset(
                        x = size * frame.overlayOffsetXRatio,
                        y = size * frame.overlayOffsetYRatio
                    )
                    .zIndex(1f),
                contentScale = ContentScale.Fit
            )
        }
    }
}
