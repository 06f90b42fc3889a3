/*
 * Shows a full-screen viewer that pages sideways through a list of image strings, with pinch zoom,
 * panning while zoomed, tap to close and vertical swipe to dismiss. A single zoom scale, pan
 * offset and dismiss offset are shared by all pages and reset whenever the current page changes.
 * Vertical drags write the dismiss offset, which moves the content and fades the black background.
 * Releasing past a threshold calls onClose; otherwise a helper animates the offset back. Each
 * page's string is first turned into an image model for Coil's AsyncImage.
 */
@file:OptIn(androidx.compose.foundation.ExperimentalFoundationApi::class)

package sg.weltevio.next.ui.screens

import android.net.Uri
import androidx.compose.animation.core.animate
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.gestures.rememberTransformableState
import androidx.compose.foundation.gestures.transformable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import coil.compose.AsyncImage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import sg.weltevio.next.ui.components.rememberAuthorizedImageRequest
import kotlin.math.abs

@Composable
fun CreateDiaryImageViewerScreen(
    models: List<String>,
    initialIndex: Int,
    onClose: () -> Unit,
) {
    // An empty list renders nothing. The guard also keeps coerceIn below from getting a range of 0
    // to -1, which would throw.
    if (models.isEmpty()) return

    // The start page is clamped: initialIndex 7 with 3 models opens page 2, and -1 opens page 0.
    val pagerState = rememberPagerState(
        initialPage = initialIndex.coerceIn(0, models.lastIndex),
        pageCount = { models.size }
    )
    val coroutineScope = rememberCoroutineScope()
    val zoomScale = remember { mutableFloatStateOf(1f) }
    val zoomOffset = remember { mutableStateOf(Offset.Zero) }
    val dismissOffsetY = remember { mutableFloatStateOf(0f) }

    // Scale stays between 1x and 3x. Pan only builds up above 1.05x; at or below that the offset
    // snaps to zero, so zooming back out recentres the image.
    val transformableState = rememberTransformableState { zoomChange, panChange, _ ->
        zoomScale.floatValue = (zoomScale.floatValue * zoomChange).coerceIn(1f, 3f)
        zoomOffset.value = if (zoomScale.floatValue > 1.05f) {
            zoomOffset.value + panChange
        } else {
            Offset.Zero
        }
    }

    // The zoom and dismiss state is shared across pages, so keying on the current page makes each
    // newly shown page start unzoomed and in place.
    LaunchedEffect(pagerState.currentPage) {
        zoomScale.floatValue = 1f
        zoomOffset.value = Offset.Zero
        dismissOffsetY.floatValue = 0f
    }

    // Background alpha falls as the content is dragged: an offset of 300 px gives 0.5. Beyond 390
    // px it stays at the 0.35 floor.
    val progress = (1f - abs(dismissOffsetY.floatValue) / 600f).coerceIn(0.35f, 1f)

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = progress))
    ) {
        Box(
            Modifier
                .fillMaxSize()
                .graphicsLayer {
                    translationY = dismissOffsetY.floatValue
                }
                .pointerInput(zoomScale.floatValue) {
                    // Swipe-to-dismiss only while the image is not zoomed in
                    if (zoomScale.floatValue <= 1.05f) {
                        // pointerInput is keyed on the zoom scale, so this block restarts when the
                        // scale changes and the zoom check is made again. A release more than 180
                        // px up or down closes the viewer.
                        detectVerticalDragGestures(
                            onVerticalDrag = { _, dragAmount ->
                                dismissOffsetY.floatValue += dragAmount
                            },
                            onDragEnd = {
                                if (abs(dismissOffsetY.floatValue) > 180f) {
                                    onClose()
                                } else {
                                    animateDismissOffsetBack(coroutineScope, dismissOffsetY)
                                }
                            },
                            onDragCancel = {
                                animateDismissOffsetBack(coroutineScope, dismissOffsetY)
                            }
                        )
                    }
                }
        ) {
            // Paging is off while zoomed or while the content is shifted by 1 px or more, so
            // sideways and vertical gestures don't compete.
            HorizontalPager(
                state = pagerState,
                modifier = Modifier.fillMaxSize(),
                userScrollEnabled = zoomScale.floatValue <= 1.05f && abs(dismissOffsetY.floatValue) < 1f
            ) { page ->
                val imageModel = resolveImageModel(models[page])
                // canPan is true only when zoomed, so at 1x single-finger drags reach the pager
                // and the dismiss detector.
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .transformable(
                            state = transformableState,
                            canPan = { zoomScale.floatValue > 1.05f }
                        )
                        .pointerInput(zoomScale.floatValue) {
                            // Any tap on a page closes the viewer, whether or not it is zoomed.
                            detectTapGestures(
                                onTap = { onClose() }
                            )
                        },
                    contentAlignment = Alignment.Center
                ) {
                    AsyncImage(
                        model = imageModel,
                        contentDescription = null,
                        modifier = Modifier
                            .fillMaxSize()
                            .graphicsLayer {
                                // Scale and translation are applied in the graphics layer, so
                                // zooming and panning don't cause a new layout.
                                scaleX = zoomScale.floatValue
                                scaleY = zoomScale.floatValue
                                translationX = zoomOffset.value.x
                                translationY = zoomOffset.value.y
                            },
                        contentScale = ContentScale.Fit
                    )
                }
            }
        }
    }
}

/**
 * Blank strings give null. http and https strings go through rememberAuthorizedImageRequest, which
 * is composable, so this helper must be too. content and file strings become a Uri, and any other
 * string is passed on as it is.
 */
@Composable
private fun resolveImageModel(value: String): Any? {
    if (value.isBlank()) return null
    return when {
        value.startsWith("http://") || value.startsWith("https://") -> rememberAuthorizedImageRequest(value)
        value.startsWith("content://") || value.startsWith("file://") -> Uri.parse(value)
        else -> value
    }
}

// Animates the vertical dismiss offset back to zero
private fun animateDismissOffsetBack(
    coroutineScope: CoroutineScope,
    dismissOffsetY: MutableFloatState
) {
    // The starting offset is captured once, then scaled by one minus a 0-to-1 fraction over 180
    // ms. For example, a start of 120 gives 60 halfway through.
    coroutineScope.launch {
        val start = dismissOffsetY.floatValue
        animate(
            initialValue = 0f,
            targetValue = 1f,
            animationSpec = tween(durationMillis = 180)
        ) { value, _ ->
            dismissOffsetY.floatValue = start * (1f - value)
        }
    }
}
