package sg.weltevio.next.ui.components

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.IntSize
import java.io.File
import java.io.FileOutputStream
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Longest side a source image is decoded to for cropping. */
private const val CROP_SOURCE_MAX_SIDE = 2048

/**
 * Crop screen: the image fills the crop frame of ratio [aspectRatioX]:[aspectRatioY] and can be
 * zoomed and moved under it; 完成 writes the framed part to a JPEG and hands back its Uri.
 */
@Composable
fun ImageCropScreen(
    sourceUri: Uri,
    aspectRatioX: Int,
    aspectRatioY: Int,
    title: String,
    onDismiss: () -> Unit,
    onConfirm: (Uri) -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val bitmap = remember { mutableStateOf<Bitmap?>(null) }
    val isLoading = remember { mutableStateOf(true) }
    val isSaving = remember { mutableStateOf(false) }
    val userScale = remember { mutableFloatStateOf(1f) }
    val offset = remember { mutableStateOf(Offset.Zero) }
    val viewportSize = remember { mutableStateOf(IntSize.Zero) }
    // The frame takes 90% of the viewport width, or less when the ratio would overflow its height.
    val viewport = viewportSize.value
    val cropSize = if (viewport == IntSize.Zero) {
        Size.Zero
    } else {
        val ratio = aspectRatioY / aspectRatioX.toFloat()
        val width = min(viewport.width * 0.9f, viewport.height * 0.9f / ratio)
        Size(width, width * ratio)
    }

    LaunchedEffect(sourceUri) {
        bitmap.value = withContext(Dispatchers.IO) { loadSourceBitmap(context, sourceUri) }
        isLoading.value = false
        if (bitmap.value == null) {
            Toast.makeText(context, "图片无法读取，请重新选择", Toast.LENGTH_SHORT).show()
            onDismiss()
        }
    }

    Scaffold(
        topBar = {
            ImageCropTopBar(
                title, onDismiss, isSaving, bitmap, scope, context, cropSize, onConfirm,
                viewportSize, userScale, offset, isLoading
            )
        }
    ) { innerPadding ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .background(Color.Black)
                .clipToBounds()
                .onSizeChanged { viewportSize.value = it }
                .pointerInput(cropSize, bitmap.value) {
                    detectImageCropGestures(cropSize, bitmap.value, userScale, offset, viewportSize)
                },
            contentAlignment = Alignment.Center
        ) {
            val current = bitmap.value
            if (current != null && cropSize != Size.Zero) {
                val scale = coverScale(current, cropSize) * userScale.floatValue
                Image(
                    bitmap = current.asImageBitmap(),
                    contentDescription = null,
                    modifier = Modifier
                        .fillMaxSize()
                        .graphicsLayer {
                            // The bitmap is laid out unscaled at the centre; the layer scales and
                            // moves it.
                            val fit = min(size.width / current.width, size.height / current.height)
                            scaleX = scale / fit
                            scaleY = scale / fit
                            translationX = offset.value.x
                            translationY = offset.value.y
                        },
                    contentScale = ContentScale.Fit
                )
                // Outside the frame the image is dimmed; the frame itself has a white border.
                Canvas(modifier = Modifier.fillMaxSize()) {
                    val left = (size.width - cropSize.width) / 2f
                    val top = (size.height - cropSize.height) / 2f
                    clipRect(left, top, left + cropSize.width, top + cropSize.height, ClipOp.Difference) {
                        drawRect(Color.Black.copy(alpha = 0.55f))
                    }
                    drawRect(
                        color = Color.White,
                        topLeft = Offset(left, top),
                        size = cropSize,
                        style = Stroke(width = 2f)
                    )
                }
            }
            if (isLoading.value) CircularProgressIndicator()
        }
    }
}

/** Scale at which [bitmap] just covers the crop frame. */
private fun coverScale(bitmap: Bitmap, cropSize: Size): Float =
    max(cropSize.width / bitmap.width, cropSize.height / bitmap.height)

/**
 * Keeps the frame inside the image: the image centre may move from the viewport centre by at most
 * half of the amount the scaled image is larger than the frame.
 */
internal fun clampOffset(offset: Offset, bitmap: Bitmap?, viewportSize: IntSize, cropSize: Size, scale: Float): Offset {
    if (bitmap == null || viewportSize == IntSize.Zero || cropSize == Size.Zero) return Offset.Zero
    val displayScale = coverScale(bitmap, cropSize) * scale
    val maxX = ((bitmap.width * displayScale - cropSize.width) / 2f).coerceAtLeast(0f)
    val maxY = ((bitmap.height * displayScale - cropSize.height) / 2f).coerceAtLeast(0f)
    return Offset(offset.x.coerceIn(-maxX, maxX), offset.y.coerceIn(-maxY, maxY))
}

/**
 * Cuts the framed part out of [bitmap] and writes it as a JPEG into the cache directory. Null when
 * nothing could be written.
 */
internal fun cropAndSaveBitmap(
    context: Context,
    bitmap: Bitmap,
    viewportSize: IntSize,
    cropSize: Size,
    userScale: Float,
    offset: Offset
): Uri? {
    if (viewportSize == IntSize.Zero || cropSize == Size.Zero) return null
    val scale = coverScale(bitmap, cropSize) * userScale
    // The frame's top left, measured from the image's top left, in bitmap pixels.
    val left = ((bitmap.width * scale - cropSize.width) / 2f - offset.x) / scale
    val top = ((bitmap.height * scale - cropSize.height) / 2f - offset.y) / scale
    val x = left.roundToInt().coerceIn(0, bitmap.width - 1)
    val y = top.roundToInt().coerceIn(0, bitmap.height - 1)
    val width = (cropSize.width / scale).roundToInt().coerceIn(1, bitmap.width - x)
    val height = (cropSize.height / scale).roundToInt().coerceIn(1, bitmap.height - y)
    return runCatching {
        val cropped = Bitmap.createBitmap(bitmap, x, y, width, height)
        val file = File(context.cacheDir, "crop_${System.currentTimeMillis()}.jpg")
        FileOutputStream(file).use { cropped.compress(Bitmap.CompressFormat.JPEG, 92, it) }
        Uri.fromFile(file)
    }.getOrNull()
}

/**
 * Decodes the image at [uri], sampled down so its longer side stays near
 * [CROP_SOURCE_MAX_SIDE]. Null when it cannot be read.
 */
internal fun loadBitmapFromUri(context: Context, uri: Uri): Bitmap? = runCatching {
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
    val longSide = max(bounds.outWidth, bounds.outHeight)
    var sample = 1
    while (longSide / (sample * 2) >= CROP_SOURCE_MAX_SIDE) sample *= 2
    val options = BitmapFactory.Options().apply { inSampleSize = sample }
    context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, options) }
}.getOrNull()
