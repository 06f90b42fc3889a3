/*
 * Draws one tile of a lazy list of cover templates: a framed thumbnail above a one-line label, 78
 * dp wide. The tile finds its template by index and compares it with the shared selected-template
 * state to pick border and text colours. Tapping the tile writes that same state. Thumbnails come
 * from a snapshot map keyed by template, so the frame stays empty until an entry for its template
 * appears, and then it recomposes.
 */
package sg.weltevio.next.ui.screens

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import sg.weltevio.next.ui.components.XhsCoverTemplate

@Composable
private fun TemplateItemContent(
    item: LazyItemScope,
    index: Int,
    items: List<XhsCoverTemplate>,
    selectedTemplate: MutableState<XhsCoverTemplate>,
    c: XhsPalette,
    templateThumbs: SnapshotStateMap<XhsCoverTemplate, Bitmap>,
) {
    // index must be within the bounds of items, or this lookup throws.
    val t = items[index]
    // Reading selectedTemplate.value here makes the tile recompose whenever the selection changes;
    // the match uses equality.
    val sel = t == selectedTemplate.value
    // The click lambda is remembered per template, so recompositions reuse one instance until t
    // changes.
    Column(
        Modifier
            .width(78.dp)
            .clickable(onClick = remember(t) { { selectedTemplate.value = t } }),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // aspectRatio is width over height, so a 78 dp wide frame is 104 dp tall; the selected
        // tile gets a 2 dp accent border instead of a 1 dp line-coloured one.
        Box(
            Modifier
                .fillMaxWidth()
                .aspectRatio(0.75f)
                .clip(RoundedCornerShape(8.dp))
                .border(
                    if (sel) 2.dp else 1.dp,
                    if (sel) c.accent else c.line,
                    RoundedCornerShape(8.dp),
                ).background(c.page),
            contentAlignment = Alignment.Center,
        ) {
            // FillBounds stretches the bitmap to the frame whatever its own proportions are.
            templateThumbs[t]?.let { bmp ->
                Image(
                    bitmap = bmp.asImageBitmap(),
                    contentDescription = t.label,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.FillBounds,
                )
            }
        }
        Spacer(Modifier.height(3.dp))
        // A long label is cut to one ellipsised line, so it never wraps.
        Text(
            t.label,
            fontFamily = HandFont,
            fontSize = 10.sp,
            color = if (sel) c.ink else c.inkSoft,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
