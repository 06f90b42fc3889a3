/*
 * Draws one sticker pill in a lazy list: a rounded Surface that holds an optional 20 dp thumbnail
 * and the sticker's name on a single line. The class holds the sticker list and the state shared
 * by the whole row, and each invoke call reads the sticker at the given index. It compares that
 * sticker's stickerOid with the selected and sending oids, then uses the two results to pick
 * colors and the graphics block. A click passes the sticker to onStickerClick, but only while
 * disableAll is false.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import sg.weltevio.next.ui.theme.wqyMicrohei

internal class MomentReplyStickerPillRowItem(
    private val items: List<MomentQuickSticker>,
    private val sendingStickerOid: String?,
    private val selectedStickerOid: String?,
    private val disableAll: Boolean,
    private val selectedColor: Color,
    private val chipColor: Color,
    private val onStickerClick: (MomentQuickSticker) -> Unit,
    private val selectedTextColor: Color,
    private val textColor: Color,
) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        val sticker = items[index]
        val selected = selectedStickerOid == sticker.sticker.stickerOid
        // The sending flag affects only the graphics layer, not the colors or whether the pill can
        // be clicked.
        val sending = sendingStickerOid == sticker.sticker.stickerOid
        Surface(
            onClick = remember(onStickerClick, sticker) { { onStickerClick(sticker) } },
            enabled = !disableAll,
            modifier = Modifier
                .graphicsLayer(remember(disableAll, sending) { stickerPillGraphicsBlock(disableAll, sending) }),
            shape = androidx.compose.foundation.shape.RoundedCornerShape(999.dp),
            color = if (selected) selectedColor else chipColor,
        ) {
            Row(
                modifier = Modifier.padding(start = 8.dp, end = 11.dp, top = 6.dp, bottom = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(5.dp),
            ) {
                // The URL is worked out once for each stickerPath; a null result drops the
                // thumbnail and leaves only the name.
                val imageUrl = remember(sticker.sticker.stickerPath) {
                    momentDetailImageUrl(sticker.sticker.stickerPath)
                }
                if (imageUrl != null) {
                    AsyncImage(
                        model = imageUrl,
                        contentDescription = null,
                        modifier = Modifier
                            .size(20.dp)
                            .clip(RoundedCornerShape(5.dp)),
                        contentScale = ContentScale.Fit,
                    )
                }
                // One line with an ellipsis keeps long names from making the pill taller.
                Text(
                    text = sticker.name,
                    color = if (selected) selectedTextColor else textColor,
                    fontSize = 15.sp,
                    fontFamily = wqyMicrohei,
                    lineHeight = 19.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }

}
