/*
 * Builds and remembers a Coil ImageRequest for a URL, fetched on the IO dispatcher.
 */
package sg.weltevio.next.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import coil.request.ImageRequest
import kotlinx.coroutines.Dispatchers

@Composable
fun rememberAuthorizedImageRequest(url: String?): ImageRequest? {
    if (url.isNullOrBlank()) return null
    val context = LocalContext.current
    // Rebuilt only when url or context changes; a null or blank url has already returned null
    // above.
    return remember(url, context) {
        ImageRequest.Builder(context)
            .data(url)
            .dispatcher(Dispatchers.IO)
            .build()
    }
}
