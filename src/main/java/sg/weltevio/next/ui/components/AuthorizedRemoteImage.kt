package sg.weltevio.next.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import coil.compose.AsyncImage

/**
 * Passes url straight to AsyncImage without a built request, and crops by default.
 */
@Composable
fun AuthorizedRemoteImage(
    url: String,
    contentDescription: String,
    modifier: Modifier = Modifier,
    scale: ContentScale = ContentScale.Crop
) {
    AsyncImage(
        model = url,
        contentDescription = contentDescription,
        modifier = modifier,
        contentScale = scale
    )
}
