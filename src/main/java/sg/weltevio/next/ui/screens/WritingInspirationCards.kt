/*
 * Shows a set of writing-topic cards drawn from writingInspirationTopics, plus a summary row for
 * the topic already chosen. The ids of all topics go into a WritingInspirationBatch, which
 * rememberSaveable keeps across recreation by flattening it to a list of strings. The batch's
 * visible ids are turned back into topics and laid out two cards to a row. Tapping a card passes
 * its topic to onSelect, and the bottom button calls onDismiss. WritingInspirationSelection shows
 * the chosen topic's title, or fallback text when it is null, next to a button that calls
 * onChangeTopic.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.listSaver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import sg.weltevio.next.ui.theme.wqyMicrohei

@Composable
fun WritingInspirationCards(
    onSelect: (WritingInspirationTopic) -> Unit,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Built once and then kept, because it is the key for both the saver and the saved batch; a
    // list with different contents would throw the saved batch away.
    val topicIds = remember { writingInspirationTopics.map(WritingInspirationTopic::id) }
    // Saves the batch as visible ids followed by remaining ids.
    val saver = remember(topicIds) {
        // The flat list records no boundary between visible and remaining ids, so splitting it
        // back is left to restoreWritingInspirationBatch, which also gets the current topicIds.
        listSaver<WritingInspirationBatch, String>(
            save = { batch -> batch.visibleIds + batch.remainingIds },
            restore = { saved -> restoreWritingInspirationBatch(saved, topicIds) },
        )
    }
    // On first composition, or after topicIds changes, the batch comes from
    // nextWritingInspirationBatch with no previous batch.
    var batch by rememberSaveable(topicIds, stateSaver = saver) {
        mutableStateOf(nextWritingInspirationBatch(topicIds))
    }
    // Ids with no matching topic are dropped, so fewer cards can show than there are visible ids;
    // order follows visibleIds.
    val visibleTopics = batch.visibleIds.mapNotNull { id -> writingInspirationTopics.firstOrNull { it.id == id } }

    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Row(
            modifier = Modifier.widthIn(max = 340.dp).fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = "今天想写点什么？",
                modifier = Modifier.weight(1f),
                color = MaterialTheme.colorScheme.onSurface,
                fontSize = 15.sp,
                fontWeight = FontWeight.Medium,
                fontFamily = wqyMicrohei,
            )
            // Passes the current batch so the next one is chosen relative to it; assigning the new
            // batch recomposes and the saver stores it.
            TextButton(
                onClick = { batch = nextWritingInspirationBatch(topicIds, batch) },
                modifier = Modifier.heightIn(min = 48.dp),
                contentPadding = PaddingValues(horizontal = 8.dp),
            ) {
                Text(
                    "换一批",
                    color = MaterialTheme.colorScheme.primary,
                    fontSize = 12.sp,
                    fontFamily = wqyMicrohei,
                )
            }
        }
        Column(
            modifier = Modifier.widthIn(max = 340.dp).fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // An odd count leaves a short last row: 5 topics give rows of 2, 2 and 1, and the lone
            // weighted card takes the whole row width, so as a square it is larger than the rest.
            visibleTopics.chunked(2).forEach { rowTopics ->
                Row(
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    rowTopics.forEach { topic ->
                        WritingInspirationCard(
                            topic = topic,
                            onSelect = onSelect,
                            modifier = Modifier.weight(1f),
                        )
                    }
                }
            }
        }
        // Closes the picker through onDismiss without choosing any topic.
        TextButton(
            onClick = onDismiss,
            modifier = Modifier.heightIn(min = 48.dp),
        ) {
            Text(
                "随便写写",
                color = MaterialTheme.colorScheme.onSurface,
                fontSize = 13.sp,
                fontFamily = wqyMicrohei,
            )
        }
    }
}

/**
 * Draws one square, tappable card whose image, dimming layer and gradient are stacked in a Box
 * under the centred title.
 */
@Composable
private fun WritingInspirationCard(
    topic: WritingInspirationTopic,
    onSelect: (WritingInspirationTopic) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Dark mode is taken from the theme's background luminance, not from a system flag.
    val isDark = MaterialTheme.colorScheme.background.luminance() < 0.3f
    val interactionSource = remember { MutableInteractionSource() }
    val pressed by interactionSource.collectIsPressedAsState()
    // While pressed the card animates down to 97.5% of its size and back to 1 on release.
    val pressScale by animateFloatAsState(if (pressed) 0.975f else 1f, label = "writingTopicPress")
    val cardShape = RoundedCornerShape(20.dp)
    // In dark mode every card shares one color and topic.tint is ignored.
    val cardBackground = if (isDark) Color(0xFF232129) else topic.tint

    Surface(
        onClick = { onSelect(topic) },
        modifier = modifier
            .aspectRatio(1f)
            .graphicsLayer {
                scaleX = pressScale
                scaleY = pressScale
            },
        shape = cardShape,
        color = cardBackground,
        interactionSource = interactionSource,
    ) {
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            // The asset path is built from topic.id, so each id must match a webp file name under
            // onboarding.
            AsyncImage(
                model = "file:///android_asset/onboarding/${topic.id}.webp",
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
            // Dims the image by 12% black in dark mode only.
            if (isDark) {
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(Color.Black.copy(alpha = 0.12f))
                )
            }
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .drawWithCache {
                        // The image is fully clear down to 58% of the card height; below that it
                        // fades into the card colour, reaching 0.78 alpha at 80% and 0.97 at the
                        // bottom, so the title sits on an almost solid band.
                        val coveredGradient = Brush.verticalGradient(
                            0f to cardBackground.copy(alpha = 0f),
                            0.58f to cardBackground.copy(alpha = 0f),
                            0.80f to cardBackground.copy(alpha = 0.78f),
                            1f to cardBackground.copy(alpha = 0.97f),
                        )
                        // The brush is built in the drawWithCache block, so it is not rebuilt on
                        // every draw.
                        onDrawBehind { drawRect(brush = coveredGradient) }
                    }
            )
            // Fixed light and dark text colours are used rather than theme colours, to match the
            // fixed card backgrounds.
            Text(
                text = topic.title,
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .padding(horizontal = 10.dp, vertical = 12.dp),
                color = if (isDark) Color(0xFFF5F1F7) else Color(0xFF302A32),
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium,
                fontFamily = wqyMicrohei,
                textAlign = TextAlign.Center,
                lineHeight = 20.sp,
            )
        }
    }
}

/**
 * Summary row shown once a topic has been chosen, or skipped when topic is null.
 */
@Composable
fun WritingInspirationSelection(
    topic: WritingInspirationTopic?,
    onChangeTopic: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = topic?.title ?: "随便写写也可以",
            modifier = Modifier.weight(1f),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 12.sp,
            fontFamily = wqyMicrohei,
        )
        // Only reports the request through onChangeTopic; reopening the cards is up to the caller.
        TextButton(onClick = onChangeTopic) {
            Text(
                "换一题",
                color = MaterialTheme.colorScheme.primary,
                fontSize = 12.sp,
                fontFamily = wqyMicrohei,
            )
        }
    }
}
