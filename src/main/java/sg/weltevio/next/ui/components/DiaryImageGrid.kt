package sg.weltevio.next.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import sg.weltevio.next.data.api.NetworkModule
import sg.weltevio.next.domain.model.DiaryImage

/**
 * A diary's images in rows of three square cells, or one wide image when there is only one.
 * [onImageClick] gets the tapped image's index in [images].
 */
@Composable
fun DiaryImageGrid(
    images: List<DiaryImage>,
    onImageClick: (Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Paths starting with "http" are used as is; others go through resolveMediaUrl.
    val urls = images.map { image ->
        image.path?.let { if (it.startsWith("http")) it else NetworkModule.resolveMediaUrl(it) }.orEmpty()
    }
    if (images.size == 1) {
        // The single image keeps its own shape when the size is known, within 3:4 to 2:1.
        val ratio = images[0].let { if ((it.w ?: 0) > 0 && (it.h ?: 0) > 0) it.w!!.toFloat() / it.h!! else 1f }
        AuthorizedRemoteImage(
            imageUrl = urls[0],
            contentDescription = null,
            modifier = modifier
                .aspectRatio(ratio.coerceIn(0.75f, 2f))
                .clip(RoundedCornerShape(8.dp))
                .clickable { onImageClick(0) },
            contentScale = ContentScale.Crop,
        )
        return
    }
    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(4.dp)) {
        urls.indices.chunked(3).forEach { row ->
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                row.forEach { index ->
                    AuthorizedRemoteImage(
                        imageUrl = urls[index],
                        contentDescription = null,
                        modifier = Modifier
                            .weight(1f)
                            .aspectRatio(1f)
                            .clip(RoundedCornerShape(8.dp))
                            .clickable { onImageClick(index) },
                        contentScale = ContentScale.Crop,
                    )
                }
                // Empty cells keep the last row's images the same size as the others.
                repeat(3 - row.size) { Spacer(Modifier.weight(1f)) }
            }
        }
    }
}
