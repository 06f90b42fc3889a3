/*
 * Shows a chat photo full screen, starting from a preview and optionally switching to an
 * original-quality image that is loaded on demand, with pinch, pan and double-tap zoom plus
 * swipe-to-dismiss. Zoom state (`scale`, `offset`) and the dismiss drag (`dismissOffsetY`) live in
 * Compose state that both the gesture handlers and the coroutine animations in `animateZoom` and
 * `animateDismissOffsetBack` write to. `rememberChatImageModel` turns each path into a Coil model,
 * and a nonzero retry counter makes it skip cache reads. Originals that loaded once are recorded
 * in `ChatUiPreferenceStore`, so a later visit opens straight on the original. Load failures,
 * retries and recoveries are reported to `FeedbackDiagnosticsStore` when the application provides
 * one.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.foundation.ExperimentalFoundationApi
import android.net.Uri
import androidx.compose.animation.core.animate
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.gestures.rememberTransformableState
import androidx.compose.foundation.gestures.transformable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import coil.request.CachePolicy
import coil.request.ImageRequest
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import sg.weltevio.next.NextApplication
import sg.weltevio.next.data.api.NetworkModule
import sg.weltevio.next.data.local.ChatUiPreferenceStore
import sg.weltevio.next.data.local.FeedbackDiagnosticsStore
import sg.weltevio.next.ui.components.rememberAuthorizedImageRequest
import sg.weltevio.next.ui.theme.wqyMicrohei

/**
 * Draws up to two stacked images. One is a background preview from `primaryPath` or `previewPath`,
 * and the other is the displayed image, which is either the preview or the original. Both share
 * one zoom transform so they stay aligned. Preview and original load state are tracked separately,
 * and the onLoading, onError and onSuccess callbacks route their updates to one set or the other
 * through `loadingOriginal`.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun ChatImageViewerScreen(
    primaryPath: String,
    previewPath: String,
    originalPath: String,
    onClose: () -> Unit
) {
    // With a blank preview path nothing is composed at all, so no image, overlay or gesture
    // handler is set up.
    if (previewPath.isBlank()) return

    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // Rebuilt only when the context changes; it holds the set of original paths that have loaded
    // successfully before.
    val preferenceStore = remember(context) {
        ChatUiPreferenceStore(context.applicationContext)
    }
    // Null when the application is not a `NextApplication`; every `record` call below goes through
    // `?.`, so diagnostics are then simply skipped.
    val feedbackDiagnosticsStore: FeedbackDiagnosticsStore? = (context.applicationContext as? NextApplication)
        ?.feedbackDiagnosticsStore
    // Keyed on `originalPath`, so a different original starts fresh. It is true only for a
    // nonblank path already in the stored set.
    var originalLoaded by remember(originalPath) {
        mutableStateOf(
            originalPath.isNotBlank() && originalPath in preferenceStore.getLoadedOriginalPhotoPaths()
        )
    }
    // A previously loaded original is shown immediately instead of waiting for a button tap.
    var useOriginal by remember(originalPath) { mutableStateOf(originalLoaded) }
    var originalLoading by remember(originalPath) { mutableStateOf(false) }
    var originalLoadFailed by remember(originalPath) { mutableStateOf(false) }
    var previewLoaded by remember(previewPath) { mutableStateOf(false) }
    var previewLoadFailed by remember(previewPath) { mutableStateOf(false) }
    // Bumped only by the preview retry button; it is keyed on both paths, so changing either
    // resets it to 0.
    var retryAttempt by remember(previewPath, originalPath) { mutableIntStateOf(0) }
    // Counted apart from the preview, so preview retries leave the original's first load cached.
    var originalRetryAttempt by remember(originalPath) { mutableIntStateOf(0) }
    // `scale` and `offset` are not keyed on any path, so the zoom survives path changes within the
    // same composition.
    val scale = remember { mutableFloatStateOf(1f) }
    val offset = remember { mutableStateOf(Offset.Zero) }
    // Vertical drag distance in pixels; it moves the image and fades the black backdrop.
    val dismissOffsetY = remember { mutableFloatStateOf(0f) }
    // Kept current by `onSizeChanged` so the double-tap handler can find the container's centre.
    val containerSize = remember { mutableStateOf(IntSize.Zero) }

    // The original is shown only after the user asked for it (or it was stored as loaded) and its
    // path is nonblank.
    val displayedPath = if (useOriginal && originalPath.isNotBlank()) originalPath else previewPath
    // While the original loads, the already loaded preview stays behind it.
    val temporaryPreviewPath = if (useOriginal && previewLoaded && previewPath.isNotBlank()) {
        previewPath
    } else {
        // Outside original mode, or before the preview has loaded, the background uses
        // `primaryPath`, falling back to `previewPath`. If that equals `displayedPath`, the check
        // at the background image suppresses it.
        primaryPath.ifBlank { previewPath }
    }
    // Shares the preview's `retryAttempt`, so a preview retry also refetches the background image
    // without cache reads.
    val temporaryBackground = rememberChatImageModel(temporaryPreviewPath, retryAttempt)
    // Picks the retry counter that belongs to whichever path is currently displayed.
    val displayedRetryAttempt = if (useOriginal && originalPath.isNotBlank()) originalRetryAttempt else retryAttempt
    val displayedModel = rememberChatImageModel(displayedPath, displayedRetryAttempt)
    // Read by the load callbacks to decide whether a result belongs to the original or to the
    // preview.
    val loadingOriginal = useOriginal && originalPath.isNotBlank()

    // Zoom is clamped to 1..4; for example 3.5 × 1.5 = 5.25 becomes 4. Pan accumulates only above
    // 1.05, and at or below that the offset snaps to zero, so pinching back out recentres the
    // image.
    val transformState = rememberTransformableState { zoomChange, panChange, _ ->
        val nextScale = (scale.floatValue * zoomChange).coerceIn(1f, 4f)
        scale.floatValue = nextScale
        offset.value = if (nextScale > 1.05f) offset.value + panChange else Offset.Zero
    }

    // Runs when `originalLoaded` turns true, either from the store on first composition or after
    // `onSuccess`, and locks the viewer onto the original with its flags cleared. A false value
    // changes nothing.
    LaunchedEffect(originalPath, originalLoaded) {
        if (originalLoaded) {
            useOriginal = true
            originalLoading = false
            originalLoadFailed = false
        }
    }

    // Example: a 300 px drag gives 1 − 0.5 = 0.5 alpha, and 420 px gives 0.3, which is raised to
    // the 0.35 floor. The floor is reached at 390 px.
    val backgroundAlpha = (1f - abs(dismissOffsetY.floatValue) / 600f).coerceIn(0.35f, 1f)
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = backgroundAlpha))
    ) {
        // The `pointerInput` key is the current scale, so the detector restarts whenever zoom
        // changes, and the scale check inside it switches drag-to-dismiss on or off.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .graphicsLayer { translationY = dismissOffsetY.floatValue }
                .pointerInput(scale.floatValue) {
                    // Swipe to dismiss only while the image is not zoomed in.
                    if (scale.floatValue <= 1.05f) {
                        // On release, a drag beyond 180 px in either direction closes the viewer.
                        // A shorter or cancelled drag animates back to zero.
                        detectVerticalDragGestures(
                            onVerticalDrag = { _, dragAmount ->
                                dismissOffsetY.floatValue += dragAmount
                            },
                            onDragEnd = {
                                if (abs(dismissOffsetY.floatValue) > 180f) {
                                    onClose()
                                } else {
                                    animateDismissOffsetBack(scope, dismissOffsetY)
                                }
                            },
                            onDragCancel = {
                                animateDismissOffsetBack(scope, dismissOffsetY)
                            }
                        )
                    }
                }
        ) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .onSizeChanged { containerSize.value = it }
                    .transformable(
                        state = transformState,
                        canPan = { scale.floatValue > 1.05f }
                    )
                    .pointerInput(scale.floatValue) {
                        // While zoomed, a single tap resets the zoom; unzoomed, it closes the
                        // viewer. A double tap toggles between 1× and 2.4×.
                        detectTapGestures(
                            onTap = {
                                if (scale.floatValue > 1.05f) {
                                    animateZoom(scope, scale, offset, 1f, Offset.Zero)
                                } else {
                                    onClose()
                                }
                            },
                            onDoubleTap = { doubleTapOffset ->
                                if (scale.floatValue > 1.05f) {
                                    animateZoom(scope, scale, offset, 1f, Offset.Zero)
                                } else {
                                    // Because `graphicsLayer` scales around the centre c, an
                                    // offset of s·(c − p) puts the tapped point p at the centre.
                                    // Example: in a 1000×2000 container, a tap at (300, 1000)
                                    // gives centre (500, 1000) and a target offset of (200, 0) ×
                                    // 2.4 = (480, 0).
                                    val center = Offset(
                                        containerSize.value.width / 2f,
                                        containerSize.value.height / 2f
                                    )
                                    val targetScale = 2.4f
                                    animateZoom(
                                        scope,
                                        scale,
                                        offset,
                                        targetScale,
                                        (center - doubleTapOffset) * targetScale
                                    )
                                }
                            }
                        )
                    },
                contentAlignment = Alignment.Center
            ) {
                // A key change discards the old `AsyncImage` so a new request starts.
                key(temporaryPreviewPath, retryAttempt) {
                    // Drawn only when it differs from the displayed image, using the same
                    // transform so it lines up beneath it.
                    if (temporaryBackground != null && temporaryPreviewPath != displayedPath) {
                        AsyncImage(
                            model = temporaryBackground,
                            contentDescription = null,
                            modifier = Modifier
                                .fillMaxSize()
                                .graphicsLayer {
                                    scaleX = scale.floatValue
                                    scaleY = scale.floatValue
                                    translationX = offset.value.x
                                    translationY = offset.value.y
                                },
                            contentScale = ContentScale.Fit
                        )
                    }
                }
                // Keyed on the path and its own retry counter, so switching to the original or
                // retrying starts a new request.
                key(displayedPath, displayedRetryAttempt) {
                    AsyncImage(
                        model = displayedModel,
                        contentDescription = null,
                        modifier = Modifier
                            .fillMaxSize()
                            .graphicsLayer {
                                // The displayed image stays fully transparent until its own load
                                // succeeds, letting the background preview show through. The
                                // exception is when it is the same path as the background, in
                                // which case it is always opaque.
                                val ready = if (useOriginal && originalPath.isNotBlank()) {
                                    originalLoaded
                                } else {
                                    previewLoaded
                                }
                                alpha = if (temporaryPreviewPath == displayedPath || ready) 1f else 0f
                                scaleX = scale.floatValue
                                scaleY = scale.floatValue
                                translationX = offset.value.x
                                translationY = offset.value.y
                            },
                        contentScale = ContentScale.Fit,
                        onLoading = {
                            if (loadingOriginal) {
                                // A new load of either stage clears that stage's earlier failure
                                // so the matching overlay hides.
                                originalLoading = true
                                originalLoadFailed = false
                            } else {
                                previewLoaded = false
                                previewLoadFailed = false
                            }
                        },
                        onError = { state ->
                            val failure = chatPhotoLoadFailure(state.result.throwable)
                            feedbackDiagnosticsStore?.record(
                                "network",
                                "chat_photo_load",
                                failure.category,
                                chatPhotoLoadMetadata(
                                    if (loadingOriginal) {
                                        ChatPhotoLoadStage.ORIGINAL
                                    } else {
                                        ChatPhotoLoadStage.PREVIEW
                                    },
                                    failure
                                )
                            )
                            if (loadingOriginal) {
                                // A failed original drops back to the preview and is removed from
                                // the stored set, so the next visit does not open on it
                                // automatically.
                                originalLoading = false
                                originalLoadFailed = true
                                useOriginal = false
                                originalLoaded = false
                                preferenceStore.forgetOriginalPhotoLoaded(originalPath)
                            } else {
                                previewLoaded = false
                                previewLoadFailed = true
                            }
                        },
                        onSuccess = {
                            if (loadingOriginal) {
                                // Storing the path makes later visits start with the original,
                                // through the initial value of `originalLoaded`.
                                originalLoading = false
                                originalLoadFailed = false
                                originalLoaded = true
                                preferenceStore.markOriginalPhotoLoaded(originalPath)
                            } else {
                                previewLoaded = true
                                previewLoadFailed = false
                            }
                            if (displayedRetryAttempt > 0) {
                                // "recovered" is recorded only when a retry, rather than a first
                                // attempt, succeeded.
                                feedbackDiagnosticsStore?.record(
                                    "network",
                                    "chat_photo_load",
                                    "recovered",
                                    chatPhotoLoadMetadata(
                                        if (loadingOriginal) {
                                            ChatPhotoLoadStage.ORIGINAL
                                        } else {
                                            ChatPhotoLoadStage.PREVIEW
                                        }
                                    )
                                )
                            }
                        }
                    )
                }
            }
        }

        // The retry overlay appears only for preview failures while the preview is the displayed
        // image.
        if (previewLoadFailed && !useOriginal) {
            Surface(
                modifier = Modifier.align(Alignment.Center),
                shape = RoundedCornerShape(14.dp),
                color = Color.Black.copy(alpha = 0.72f)
            ) {
                // Raising `retryAttempt` changes the key and the model, so the preview and
                // background are requested again without cache reads.
                TextButton(onClick = {
                    feedbackDiagnosticsStore?.record(
                        "action",
                        "chat_photo_load",
                        "retry",
                        chatPhotoLoadMetadata(ChatPhotoLoadStage.PREVIEW)
                    )
                    previewLoadFailed = false
                    retryAttempt += 1
                }) {
                    Text("重试", color = Color.White)
                }
            }
        }

        // The button remains until an original load succeeds, then disappears because
        // `originalLoaded` becomes true.
        if (originalPath.isNotBlank() && !originalLoaded) {
            ChatPhotoOriginalButton(
                loading = originalLoading,
                failed = originalLoadFailed,
                onClick = {
                    if (originalLoadFailed) {
                        feedbackDiagnosticsStore?.record(
                            "action",
                            "chat_photo_load",
                            "retry",
                            chatPhotoLoadMetadata(ChatPhotoLoadStage.ORIGINAL)
                        )
                        // The counter rises only after a failure, so the first tap uses the normal
                        // request and any cached result.
                        originalRetryAttempt += 1
                    }
                    originalLoading = true
                    originalLoadFailed = false
                    useOriginal = true
                },
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .navigationBarsPadding()
                    .padding(bottom = 34.dp)
            )
        }
    }
}

/**
 * Launches in the given scope and interpolates from the current scale and offset to the targets
 * over 220 ms. The start values are captured when the coroutine begins.
 */
private fun animateZoom(
    scope: CoroutineScope,
    scale: MutableFloatState,
    offset: MutableState<Offset>,
    targetScale: Float,
    targetOffset: Offset
) {
    scope.launch {
        val startScale = scale.floatValue
        val startOffset = offset.value
        animate(
            initialValue = 0f,
            targetValue = 1f,
            animationSpec = tween(durationMillis = 220)
        ) { progress, _ ->
            scale.floatValue = startScale + (targetScale - startScale) * progress
            // Offset is interpolated linearly while scale is interpolated by hand with the same
            // progress, so both arrive together.
            offset.value = lerp(startOffset, targetOffset, progress)
        }
    }
}

/**
 * Shrinks the drag offset to zero over 180 ms: the value is the starting offset multiplied by (1 −
 * progress).
 */
private fun animateDismissOffsetBack(
    scope: CoroutineScope,
    dismissOffsetY: MutableFloatState
) {
    scope.launch {
        val start = dismissOffsetY.floatValue
        animate(
            initialValue = 0f,
            targetValue = 1f,
            animationSpec = tween(durationMillis = 180)
        ) { progress, _ ->
            dismissOffsetY.floatValue = start * (1f - progress)
        }
    }
}

/**
 * Returns null for a blank path. `content:` and `file:` paths become a `Uri`, full http(s) URLs
 * become an authorized request, and any other path is first resolved by
 * `NetworkModule.resolveMediaUrl`.
 */
@Composable
private fun rememberChatImageModel(path: String, retryAttempt: Int = 0): Any? {
    if (path.isBlank()) return null
    val context = LocalContext.current
    val source = if (path.startsWith("content:") || path.startsWith("file:")) {
        Uri.parse(path)
    } else if (path.startsWith("http://") || path.startsWith("https://")) {
        rememberAuthorizedImageRequest(path)
    } else {
        rememberAuthorizedImageRequest(NetworkModule.resolveMediaUrl(path))
    }
    return remember(source, context, retryAttempt) {
        // Attempt 0 returns the source unchanged. Any later attempt builds a request whose memory
        // and disk caches are write-only, forcing a fresh fetch whose result is still cached.
        if (retryAttempt == 0) {
            source
        } else {
            // Retries skip cached results so the image is fetched again.
            (source as? ImageRequest)?.newBuilder()
                ?.memoryCachePolicy(CachePolicy.WRITE_ONLY)
                ?.diskCachePolicy(CachePolicy.WRITE_ONLY)
                ?.build()
                ?: ImageRequest.Builder(context)
                    .data(source)
                    .memoryCachePolicy(CachePolicy.WRITE_ONLY)
                    .diskCachePolicy(CachePolicy.WRITE_ONLY)
                    .build()
        }
    }
}

/**
 * Pill-shaped control for the original image. It cannot be clicked while loading, shows a small
 * spinner in that state, and chooses its label with loading taking priority over failure.
 */
@Composable
private fun ChatPhotoOriginalButton(
    loading: Boolean,
    failed: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    Surface(
        modifier = modifier
            .clip(RoundedCornerShape(18.dp))
            .clickable(enabled = !loading, onClick = onClick),
        shape = RoundedCornerShape(18.dp),
        color = Color.Black.copy(alpha = 0.58f)
    ) {
        Row(
            modifier = Modifier
                .height(36.dp)
                .padding(horizontal = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Center
        ) {
            if (loading) {
                CircularProgressIndicator(
                    modifier = Modifier.size(16.dp),
                    color = Color.White,
                    strokeWidth = 2.dp
                )
                Spacer(Modifier.width(8.dp))
            }
            Text(
                text = when {
                    loading -> "正在加载原图"
                    failed -> "原图加载失败，重试"
                    else -> "原图"
                },
                color = Color.White,
                fontSize = 13.sp,
                fontFamily = wqyMicrohei
            )
        }
    }
}

/**
 * Returns the string stored under `key` in `payload`, or null when the value is missing, not a
 * String, or blank.
 */
internal fun chatPhotoPath(payload: Map<String, Any?>, key: String): String? {
    return (payload[key] as? String)?.takeIf { it.isNotBlank() }
}
