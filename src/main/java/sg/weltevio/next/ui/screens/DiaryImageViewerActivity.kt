/*
 * Shows diary images full screen in a swipeable pager with zoom. The companion open() turns a list
 * of DiaryImage into three index-aligned string lists plus a start index in an Intent. onCreate
 * reads them back, makes the window edge-to-edge on black, and passes them to
 * DiaryImageViewerScreen. One shared scale and offset pair drives pinch, pan and double-tap zoom
 * for whichever page is showing. It is reset on every page change, and paging is blocked while
 * zoomed. Pages whose oid is not blank get a caption that opens DiaryDetailActivity for that oid.
 */
package sg.weltevio.next.ui.screens

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsControllerCompat
import java.util.ArrayList
import sg.weltevio.next.domain.model.DiaryImage
import androidx.compose.animation.core.animate
import androidx.compose.animation.core.tween
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.rememberTransformableState
import androidx.compose.foundation.gestures.transformable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.lerp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import sg.weltevio.next.data.api.NetworkModule
import sg.weltevio.next.ui.components.AuthorizedRemoteImage

/**
 * 日记图片全屏查看（独立 Activity，与系统栏一起全屏）。
 */
internal class DiaryImageViewerActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Turns off the enter animation. finish() and open() do the same, so the viewer appears
        // and disappears without a transition.
        @Suppress("DEPRECATION")
        overridePendingTransition(0, 0)
        // Lets content draw behind the status and navigation bars. Together with the transparent
        // bars and the black window background, the pager fills the whole screen; turning off
        // light appearance keeps bar icons light on black.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        window.statusBarColor = android.graphics.Color.TRANSPARENT
        window.navigationBarColor = android.graphics.Color.TRANSPARENT
        window.setBackgroundDrawable(ColorDrawable(android.graphics.Color.BLACK))
        WindowInsetsControllerCompat(window, window.decorView).apply {
            isAppearanceLightStatusBars = false
            isAppearanceLightNavigationBars = false
        }

        // Missing extras become empty lists, and an empty paths list makes the screen return
        // before drawing anything. The start index is only clamped from below.
        val paths = intent.getStringArrayListExtra(EXTRA_IMAGE_PATHS).orEmpty()
        val oids = intent.getStringArrayListExtra(EXTRA_DIARY_OIDS).orEmpty()
        val contents = intent.getStringArrayListExtra(EXTRA_DIARY_CONTENTS).orEmpty()
        val startIndex = intent.getIntExtra(EXTRA_START_INDEX, 0).coerceAtLeast(0)

        setContent {
            DiaryImageViewerScreen(
                paths = paths,
                itemTitles = oids,
                itemContents = contents,
                initialIndex = startIndex,
                onClose = { finish() },
                onLongClickImage = { oid -> DiaryDetailActivity.open(this, oid) },
            )
        }
    }

    /**
     * Suppresses the exit animation to match the suppressed enter animation in onCreate.
     */
    override fun finish() {
        super.finish()
        @Suppress("DEPRECATION")
        overridePendingTransition(0, 0)
    }

    companion object {
        /**
         * Keys shared by open() and onCreate; both sides must use the same strings.
         */
        private const val EXTRA_IMAGE_PATHS = "image_paths"
        private const val EXTRA_DIARY_OIDS = "diary_oids"
        private const val EXTRA_DIARY_CONTENTS = "diary_contents"
        private const val EXTRA_START_INDEX = "start_index"

        /**
         * Null fields become empty strings, so all three lists keep the same length and stay
         * index-aligned. An image with a null diaryOid contributes "", which later produces no
         * caption for that page.
         */
        fun open(context: Context, images: List<DiaryImage>, startIndex: Int) {
            val paths = ArrayList(images.map { it.path.orEmpty() })
            val oids = ArrayList(images.map { it.diaryOid.orEmpty() })
            val contents = ArrayList(images.map { it.diaryContent.orEmpty() })
            val intent = Intent(context, DiaryImageViewerActivity::class.java)
                .putStringArrayListExtra(EXTRA_IMAGE_PATHS, paths)
                .putStringArrayListExtra(EXTRA_DIARY_OIDS, oids)
                .putStringArrayListExtra(EXTRA_DIARY_CONTENTS, contents)
                .putExtra(EXTRA_START_INDEX, startIndex)
            // overridePendingTransition exists only on Activity, so other contexts start the
            // viewer with the default transition.
            if (context is Activity) {
                context.startActivity(intent)
                @Suppress("DEPRECATION")
                context.overridePendingTransition(0, 0)
            } else {
                context.startActivity(intent)
            }
        }
    }
}

@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun DiaryImageViewerScreen(
    paths: List<String>,
    itemTitles: List<String>,
    itemContents: List<String>,
    initialIndex: Int,
    onClose: () -> Unit,
    onLongClickImage: (String) -> Unit
) {
    if (paths.isEmpty()) return

    // The page count is read from paths, so itemTitles and itemContents are accessed with
    // getOrNull in case they are shorter.
    val pagerState = rememberPagerState(initialPage = initialIndex) { paths.size }
    val coroutineScope = rememberCoroutineScope()
    // These states are remembered once for the whole pager, not per page, so every page reads the
    // same zoom and pan.
    val scale = remember { mutableFloatStateOf(1f) }
    val offset = remember { mutableStateOf(Offset.Zero) }
    var containerSize by remember { mutableStateOf(IntSize.Zero) }

    // Each gesture step multiplies the scale and clamps it to 1..3; for example, 2.5 × 1.5 = 3.75
    // becomes 3. At or below 1.05 the offset snaps to zero so a nearly unzoomed image stays
    // centred; above that, pan deltas accumulate with no bound.
    val transformableState = rememberTransformableState { zoomChange, panChange, _ ->
        scale.floatValue = (scale.floatValue * zoomChange).coerceIn(1f, 3f)
        offset.value = if (scale.floatValue <= 1.05f) {
            Offset.Zero
        } else {
            offset.value + panChange
        }
    }

    // Keyed on the current page, so swiping to another image clears the zoom and pan left from the
    // previous one.
    LaunchedEffect(pagerState.currentPage) {
        scale.floatValue = 1f
        offset.value = Offset.Zero
    }

    // The oid acts as the caption key: a blank or missing oid means no caption. With a key
    // present, the trimmed content is shown, or a fixed placeholder label if it is empty.
    val currentTitle = itemTitles.getOrNull(pagerState.currentPage)?.takeIf { it.isNotBlank() }
    val currentContent = currentTitle?.let {
        itemContents.getOrNull(pagerState.currentPage)?.trim().orEmpty().ifEmpty { "查看日记" }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
    ) {
        // Disabling user scroll while zoomed lets horizontal drags pan the image instead of
        // changing pages.
        HorizontalPager(
            state = pagerState,
            modifier = Modifier.fillMaxSize(),
            userScrollEnabled = scale.floatValue <= 1.05f
        ) { page ->
            val imageUrl = buildImageUrl(paths[page])

            // The recorded size gives the viewport centre for the double-tap zoom. pointerInput is
            // keyed on the scale value, so the tap detector restarts whenever the scale changes.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .onSizeChanged { containerSize = it }
                    .transformable(
                        state = transformableState,
                        canPan = { scale.floatValue > 1.05f }
                    )
                    .pointerInput(scale.floatValue) {
                        detectTapGestures(
                            onDoubleTap = { tapOffset ->
                                if (scale.floatValue > 1.05f) {
                                    animateZoom(coroutineScope, scale, offset, 1f, Offset.Zero)
                                } else {
                                    // graphicsLayer scales around the centre, so a point at
                                    // distance d from the centre ends up at 2d when zoomed to 2×.
                                    // An offset of twice (centre − tap) brings the tapped point to
                                    // the centre. For example, with a 1080×1920 box the centre is
                                    // (540, 960); a tap at (340, 760) gives an offset of (400,
                                    // 400).
                                    val viewportCenter = Offset(containerSize.width / 2f, containerSize.height / 2f)
                                    val targetOffset = (viewportCenter - tapOffset) * 2f
                                    animateZoom(coroutineScope, scale, offset, 2f, targetOffset)
                                }
                            },
                            onTap = {
                                if (scale.floatValue > 1.05f) {
                                    animateZoom(coroutineScope, scale, offset, 1f, Offset.Zero)
                                } else {
                                    onClose()
                                }
                            }
                        )
                    },
                contentAlignment = Alignment.Center
            ) {
                // A null URL from buildImageUrl is passed on as an empty string.
                AuthorizedRemoteImage(
                    imageUrl = imageUrl.orEmpty(),
                    contentDescription = null,
                    modifier = Modifier
                        .fillMaxSize()
                        .graphicsLayer {
                            // The transform is applied in the draw layer, so zooming and panning
                            // do not change the layout size or the container measured above.
                            scaleX = scale.floatValue
                            scaleY = scale.floatValue
                            translationX = offset.value.x
                            translationY = offset.value.y
                        },
                    contentScale = ContentScale.Fit
                )
            }
        }

        IconButton(
            onClick = onClose,
            modifier = Modifier
                .align(Alignment.TopStart)
                .statusBarsPadding()
                .padding(16.dp)
                .size(36.dp)
                .clip(CircleShape)
                .background(Color.Black.copy(alpha = 0.6f))
        ) {
        }

        // With a caption, the caption pads itself for the bottom insets, so the column adds no
        // padding. Without one, the column pads for the navigation bar so the counter clears it.
        Column(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .then(
                    if (currentTitle != null) {
                        Modifier
                    } else {
                        Modifier.windowInsetsPadding(WindowInsets.navigationBars)
                    }
                ),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // currentPage is zero-based, so 1 is added for display; for example, the third of five
            // images shows "3 / 5".
            Text(
                text = "${pagerState.currentPage + 1} / ${paths.size}",
                color = Color.White,
                style = MaterialTheme.typography.labelSmall,
                modifier = Modifier
                    .padding(bottom = if (currentTitle != null) 10.dp else 20.dp)
                    .background(Color.Black.copy(alpha = 0.5f), MaterialTheme.shapes.large)
                    .padding(horizontal = 12.dp, vertical = 6.dp)
            )

            // Tapping the caption passes the current oid to onLongClickImage, which opens the
            // diary detail. Long content is cut to four lines with an ellipsis.
            if (currentTitle != null && currentContent != null) {
                Text(
                    text = currentContent,
                    color = Color.White,
                    style = MaterialTheme.typography.bodyMedium,
                    maxLines = 4,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(Color.Black.copy(alpha = 0.72f))
                        .clickable { onLongClickImage(currentTitle) }
                        .windowInsetsPadding(
                            WindowInsets.safeDrawing.only(
                                WindowInsetsSides.Bottom + WindowInsetsSides.Horizontal
                            )
                        )
                        .padding(horizontal = 16.dp, vertical = 14.dp)
                )
            }
        }
    }
}

/**
 * Captures the current scale and offset, then animates a fraction from 0 to 1 over 220 ms. Scale
 * is interpolated linearly and offset with lerp. Because it starts from the live values, it can
 * begin partway through a pinch.
 */
private fun animateZoom(
    coroutineScope: CoroutineScope,
    scale: MutableFloatState,
    offset: MutableState<Offset>,
    targetScale: Float,
    targetOffset: Offset
) {
    coroutineScope.launch {
        val startScale = scale.floatValue
        val startOffset = offset.value
        animate(
            initialValue = 0f,
            targetValue = 1f,
            animationSpec = tween(durationMillis = 220)
        ) { fraction, _ ->
            scale.floatValue = startScale + (targetScale - startScale) * fraction
            offset.value = lerp(startOffset, targetOffset, fraction)
        }
    }
}

/**
 * Blank or null paths give null. Any path starting with "http" (which includes "https") is used as
 * is; any other path goes through NetworkModule.resolveMediaUrl.
 */
private fun buildImageUrl(path: String?): String? {
    if (path.isNullOrBlank()) return null
    return if (path.startsWith("http")) path else NetworkModule.resolveMediaUrl(path)
}
