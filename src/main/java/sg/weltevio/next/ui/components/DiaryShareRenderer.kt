/*
 * Renders a diary entry into a fixed-width card bitmap and opens the system share sheet for it,
 * and can also save a bitmap into the shared picture collection. shareDiaryAsImage runs on the IO
 * dispatcher: it reads the auth token, loads the avatar, diary images and a bundled logo, renders
 * the card, writes it as a PNG into the cache, wraps it in a FileProvider URI, then switches to
 * the main thread to launch the chooser. The chooser adds two in-app targets next to the normal
 * send targets. Rendering first measures every section's height to size the canvas, then draws the
 * sections top-down with a moving cursor in the same order. All sizes are dp values multiplied by
 * SCALE.
 */
package sg.weltevio.next.ui.components

import android.app.Activity
import android.content.ContentValues
import android.content.Context
import android.content.ContextWrapper
import android.content.pm.LabeledIntent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Parcelable
import android.provider.MediaStore
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.util.Log
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.core.content.FileProvider
import androidx.core.graphics.drawable.toBitmap
import coil.Coil
import coil.request.ImageRequest
import coil.request.SuccessResult
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.first
import sg.weltevio.next.NextApplication
import sg.weltevio.next.data.api.NetworkModule
import sg.weltevio.next.data.local.ThemeStore
import sg.weltevio.next.domain.model.Diary
import sg.weltevio.next.ui.screens.ShareImageToFriendActivity

suspend fun shareDiaryAsImage(
    context: Context,
    diary: Diary,
    userName: String,
    avatarPath: String?
) = withContext(Dispatchers.IO) {
    try {
        // first() suspends until the store emits once. The cast throws ClassCastException if the
        // application object is not a NextApplication.
        val token = (context.applicationContext as NextApplication).userStore.authToken.first()
        val avatarBitmap = loadShareBitmap(context, avatarPath, token)
        // mapNotNull drops images that fail to load, so the grid shows only the loaded ones and
        // its row count shrinks to match.
        val imageBitmaps  = diary.images.mapNotNull { loadShareBitmap(context, it.path, token) }
        val brandLogo     = loadAssetBitmap(context, "share_logo.png")
        val assets        = DiaryShareAssets(avatarBitmap, imageBitmaps, brandLogo)

        // The primary color is read once here and is used only by the footer's fallback badge when
        // the logo asset is missing.
        val shareBitmap  = renderShareCardBitmap(diary, userName, assets, ThemeStore.appPrimaryColor.value)
        val uri          = createShareImageUri(context, shareBitmap, "diary_share")
        // Starting an activity is done on the main thread, so only the launch is switched back
        // from IO.
        withContext(Dispatchers.Main) {
            launchShareImageUri(context, uri, "分享动态")
        }
    } catch (e: Throwable) {
        // Rethrowing after logging lets the caller see the failure, and lets a coroutine
        // CancellationException keep propagating.
        Log.e(TAG, "shareDiaryAsImage failed", e)
        throw e
    }
}

/**
 * Writes the bitmap as a PNG through MediaStore and returns true only if the compress succeeded.
 * On API 29 and up the row stays pending until the write finishes, so other apps do not see a
 * partial file.
 */
fun saveShareBitmapToGallery(context: Context, bitmap: Bitmap): Boolean {
    val displayName = "53Hz_${System.currentTimeMillis()}.png"
    val values      = ContentValues().apply {
        put(MediaStore.Images.Media.DISPLAY_NAME, displayName)
        put(MediaStore.Images.Media.MIME_TYPE, "image/png")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // RELATIVE_PATH and IS_PENDING exist only from API 29, so older versions get just the
            // name and the MIME type.
            put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/53Hz")
            put(MediaStore.Images.Media.IS_PENDING, 1)
        }
    }
    val resolver = context.contentResolver
    val uri = resolver.insert(
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
        } else {
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        },
        values
    )
    // A failed insert returns false before anything is written.
    if (uri == null) return false
    return try {
        // A null output stream turns into saved = false, which leads to the row being deleted
        // below.
        val saved = resolver.openOutputStream(uri)?.use { output ->
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, output)
        } ?: false
        // The pending flag is cleared only after a successful write, and the row is updated with
        // nothing but that flag.
        if (saved && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.clear()
            values.put(MediaStore.Images.Media.IS_PENDING, 0)
            resolver.update(uri, values, null, null)
        }
        // Deleting the row on failure avoids leaving an empty entry in the gallery.
        if (!saved) resolver.delete(uri, null, null)
        saved
    } catch (e: Throwable) {
        Log.e(TAG, "saveShareBitmapToGallery failed", e)
        resolver.delete(uri, null, null)
        false
    }
}


// ─── Asset 加载 ───────────────────────────────────────────────────────────────

private suspend fun loadShareBitmap(
    context: Context,
    pathOrUrl: String?,
    token: String?
): Bitmap? {
    // A null or blank path gives no bitmap, so the caller simply omits that avatar or image.
    if (pathOrUrl.isNullOrBlank()) return null
    val requestUrl = NetworkModule.resolveMediaUrl(pathOrUrl)
    val request = ImageRequest.Builder(context)
        .data(requestUrl)
        .allowHardware(false)
        .apply {
            // The Authorization header is added only when a token exists and
            // NetworkModule.isInternalMediaUrl accepts the resolved URL. Other URLs are requested
            // without it.
            if (!token.isNullOrBlank() && NetworkModule.isInternalMediaUrl(requestUrl)) {
                headers(okhttp3.Headers.Builder()
                    .add("Authorization", "token $token")
                    .build())
            }
        }
        .build()
    val result = Coil.imageLoader(context).execute(request)
    // Any error or non-success result yields null instead of throwing.
    if (result !is SuccessResult) return null
    return when (val drawable = result.drawable) {
        is BitmapDrawable -> {
            val bitmap = drawable.bitmap
            // This copy still converts to ARGB_8888 if a hardware bitmap comes back despite
            // allowHardware(false).
            if (bitmap.config == Bitmap.Config.HARDWARE) {
                bitmap.copy(Bitmap.Config.ARGB_8888, false)
            } else {
                bitmap
            }
        }
        else -> drawable.toBitmap()
    }
}

/**
 * A missing asset, an I/O error or an undecodable stream (decodeStream returns null) all give
 * null. The footer then draws a fallback badge.
 */
private fun loadAssetBitmap(context: Context, assetName: String): Bitmap? {
    return try {
        context.assets.open(assetName).use { BitmapFactory.decodeStream(it) }
    } catch (_: Throwable) {
        null
    }
}

// ─── 分享配图渲染 ──────────────────────────────────────────────────────────────

private fun renderShareCardBitmap(
    diary: Diary,
    userName: String,
    assets: DiaryShareAssets,
    primaryColor: Color
): Bitmap {
    // ── 尺寸常量 ─────────────────────────────────────────
    val outerPad   = px(28f)   // 卡片与画布边缘间距
    val cardPad    = px(24f)   // 卡片内部内边距
    val cardRadius = pxF(16f)  // 卡片圆角半径
    val imgRadius  = pxF(10f)  // 图片圆角
    val avatarSize = px(44f)   // 头像直径
    val sectionGap = px(20f)   // 各区域间距
    val imgGap     = px(6f)    // 图片格间距
    val footerH    = px(52f)   // 底部品牌区高度

    val hasAvatar    = assets.avatar != null
    // With SCALE 3 this is 1080 − 2·84 − 2·72 = 768 px of text and grid width.
    val contentWidth = SHARE_CARD_WIDTH_PX - outerPad * 2 - cardPad * 2

    val dateText    = formatShareDate(diary.createdAt)
    val displayName = userName.ifBlank { "53Hz 用户" }

    // ── 正文排版 ──────────────────────────────────────────
    val bodyLayout = if (diary.content.isNotBlank()) {
        // The body layout is built before the bitmap exists because its height decides the canvas
        // height.
        buildTextLayout(
            text = diary.content,
            width = contentWidth,
            textSizePx = pxF(16f),
            lineSpacingExtra = pxF(8f),
            color = Color(0xFF1F2937).toArgb(),
            bold = false
        )
    } else null

    // ── 图片高度计算 ──────────────────────────────────────
    val imgCols    = 3
    val imgCount   = assets.images.size
    // Ceiling division: 4 images give (4 + 2) / 3 = 2 rows.
    val imgRows    = if (imgCount > 0) (imgCount + imgCols - 1) / imgCols else 0
    // Integer math: (768 − 2·18) / 3 = 244 px per square cell. Any remainder is left as unused
    // right margin.
    val cellSize   = if (imgRows > 0) (contentWidth - imgGap * (imgCols - 1)) / imgCols else 0
    // Two rows give 2·244 + 18 = 506 px.
    val imagesBlockH = if (imgRows > 0) imgRows * cellSize + (imgRows - 1) * imgGap else 0

    // ── 卡片内容总高度 ────────────────────────────────────
    val headerH  = if (hasAvatar) avatarSize else px(42f)
    // The header is the avatar height (132 px) or 126 px without an avatar. The name and date text
    // do not change it.
    var cardContentH = cardPad + headerH
    if (bodyLayout != null) cardContentH += sectionGap + bodyLayout.height
    if (imagesBlockH > 0)   cardContentH += sectionGap + imagesBlockH
                            // The footer is always counted. With an avatar, no text and no images,
                            // the card is 72 + 132 + 60 + 156 + 72 = 492 px tall and the canvas is
                            // 660 px tall.
                            cardContentH += sectionGap + footerH + cardPad

    val canvasW = SHARE_CARD_WIDTH_PX
    val canvasH = outerPad * 2 + cardContentH

    // The memory is 1080 × height × 4 bytes, so long diary text grows the bitmap without any upper
    // bound.
    val bitmap = Bitmap.createBitmap(canvasW, canvasH, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)

    // ── 背景填满画布 ──────────────────────────────────────
    canvas.drawColor(Color(0xFFECEEF1).toArgb())

    // ── 卡片 ──────────────────────────────────────────────
    val cardLeft   = outerPad.toFloat()
    val cardTop    = outerPad.toFloat()
    val cardRight  = (canvasW - outerPad).toFloat()
    val cardBottom = cardTop + cardContentH
    val cardRect   = RectF(cardLeft, cardTop, cardRight, cardBottom)

    // 阴影
    Paint(Paint.ANTI_ALIAS_FLAG).apply {
        // The shadow uses the card shape shifted 9 px down and is drawn before the white card, so
        // only its bottom edge shows.
        color = 0x14000000  // 8% black
        canvas.drawRoundRect(
            RectF(cardLeft, cardTop + pxF(3f), cardRight, cardBottom + pxF(3f)),
            cardRadius, cardRadius, this
        )
    }

    // 卡片白色背景
    Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.White.toArgb()
        canvas.drawRoundRect(cardRect, cardRadius, cardRadius, this)
    }

    // cursorY must advance by the same amounts, in the same order, as cardContentH was summed, or
    // sections overlap the footer.
    var cursorY = cardTop + cardPad

    // ── 头像行 ────────────────────────────────────────────
    val contentLeft = cardLeft + cardPad

    // The grey circle under the avatar shows through any transparent pixels of the avatar bitmap.
    if (hasAvatar) {
        // 头像占位底色（避免透明）
        val avatarCx = contentLeft + avatarSize / 2f
        val avatarCy = cursorY + avatarSize / 2f
        canvas.drawCircle(avatarCx, avatarCy, avatarSize / 2f,
            Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFF3F4F6.toInt() })
        // 圆形头像
        drawCircleBitmap(
            canvas = canvas,
            bitmap = assets.avatar!!,
            cx = avatarCx,
            cy = avatarCy,
            radius = avatarSize / 2f
        )
    }

    val nameX = if (hasAvatar) contentLeft + avatarSize + px(12f) else contentLeft
    val nameNamePaint = createTextPaint(pxF(17f), Color(0xFF111827).toArgb(), bold = true)
    val datePaint     = createTextPaint(pxF(12f), Color(0xFF9CA3AF).toArgb(), bold = false)
    // drawText positions text by its baseline: the name baseline is 66 px (60 px without an
    // avatar) below the header top, and the date baseline is 60 px below the name.
    val nameY = cursorY + pxF(if (hasAvatar) 22f else 20f)
    canvas.drawText(displayName, nameX, nameY, nameNamePaint)
    canvas.drawText(dateText, nameX, nameY + pxF(20f), datePaint)

    // The cursor moves by the fixed header height, so long names or dates are not measured.
    cursorY += headerH

    // ── 正文 ──────────────────────────────────────────────
    if (bodyLayout != null) {
        cursorY += sectionGap
        canvas.save()
        // StaticLayout draws at the origin, so the canvas is translated to the content position
        // and restored afterwards.
        canvas.translate(contentLeft, cursorY)
        bodyLayout.draw(canvas)
        canvas.restore()
        cursorY += bodyLayout.height
    }

    // ── 图片网格 ──────────────────────────────────────────
    if (imagesBlockH > 0) {
        cursorY += sectionGap
        // cursorY is not advanced after the grid because the footer is positioned from cardBottom,
        // not from the cursor.
        drawImageGrid(
            canvas   = canvas,
            images   = assets.images,
            startX   = contentLeft,
            startY   = cursorY,
            cellSize = cellSize,
            gap      = imgGap,
            radius   = imgRadius
        )
    }

    // ── 底部品牌区 ────────────────────────────────────────
    val dividerY = cardBottom - cardPad - footerH + pxF(6f)

    // 分隔线
    Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFFE5E7EB.toInt()
        strokeWidth = pxF(1f)
        canvas.drawLine(contentLeft, dividerY, cardRight - cardPad, dividerY, this)
    }

    // The footer top is 39 px below the divider.
    drawBrandFooter(canvas, assets.brandLogo, contentLeft, dividerY + pxF(13f), primaryColor)

    return bitmap
}

// ─── 分享辅助函数 ──────────────────────────────────────────────────────────────

private fun formatShareDate(createdAt: Date): String {
    // The formatters are created on every call, and the year is left out when the entry is from
    // the current year in the device's default time zone.
    val sdfSameYear  = SimpleDateFormat("MM月dd日 HH:mm", Locale.CHINESE)
    val sdfOtherYear = SimpleDateFormat("yyyy年MM月dd日 HH:mm", Locale.CHINESE)
    val nowYear   = Calendar.getInstance().get(Calendar.YEAR)
    val createdCal = Calendar.getInstance().apply { time = createdAt }
    return if (createdCal.get(Calendar.YEAR) == nowYear) sdfSameYear.format(createdAt)
    else sdfOtherYear.format(createdAt)
}

private fun createTextPaint(textSize: Float, color: Int, bold: Boolean): TextPaint {
    return TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
        this.textSize = textSize
        this.color = color
        if (bold) typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
    }
}

private fun buildTextLayout(
    text: String,
    width: Int,
    textSizePx: Float,
    lineSpacingExtra: Float,
    color: Int,
    bold: Boolean
): StaticLayout {
    val paint = createTextPaint(textSizePx, color, bold)
    // The extra spacing adds 24 px per line at SCALE 3. With includePad false, the layout height
    // is just the line boxes, which is what the card height adds up.
    return StaticLayout.Builder.obtain(text, 0, text.length, paint, width)
        .setAlignment(Layout.Alignment.ALIGN_NORMAL)
        .setLineSpacing(lineSpacingExtra, 1f)
        .setIncludePad(false)
        .build()
}

private fun drawCircleBitmap(
    canvas: Canvas, bitmap: Bitmap,
    cx: Float, cy: Float, radius: Float
) {
    val diameter = radius * 2f
    // 计算缩放让图片填满圆形
    val scale = maxOf(diameter / bitmap.width, diameter / bitmap.height)
    val matrix = Matrix().apply {
        setScale(scale, scale)
        postTranslate(cx - bitmap.width * scale / 2f, cy - bitmap.height * scale / 2f)
    }
    // With a covering scale the bitmap spans the whole circle, so CLAMP edge stretching never
    // shows.
    val shader = BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP).apply {
        setLocalMatrix(matrix)
    }
    Paint(Paint.ANTI_ALIAS_FLAG).apply {
        this.shader = shader
        canvas.drawCircle(cx, cy, radius, this)
    }
}

private fun drawImageGrid(
    canvas: Canvas,
    images: List<Bitmap>,
    startX: Float, startY: Float,
    cellSize: Int, gap: Int,
    radius: Float
) {
    // This column count must match imgCols in renderShareCardBitmap, or the cells fall outside the
    // measured block.
    val cols = 3
    images.forEachIndexed { idx, bmp ->
        val col = idx % cols
        val row = idx / cols
        // For index 4 the column is 1 and the row is 1, so the cell starts 262 px right of and 262
        // px below the grid start, with 244 px cells and 18 px gaps.
        val left = startX + col * (cellSize + gap)
        val top  = startY + row * (cellSize + gap)
        drawRoundedBitmap(canvas, bmp, left, top, cellSize.toFloat(), radius)
    }
}

private fun drawRoundedBitmap(
    canvas: Canvas, bitmap: Bitmap,
    left: Float, top: Float,
    size: Float, radius: Float
) {
    val rect = RectF(left, top, left + size, top + size)
    val path = Path().apply {
        addRoundRect(rect, radius, radius, Path.Direction.CW)
    }
    canvas.save()
    // Clipping to the rounded path gives the rounded corners, and restore() removes the clip
    // before the next cell is drawn.
    canvas.clipPath(path)
    // center-crop
    val scale = maxOf(size / bitmap.width, size / bitmap.height)
    val dw = bitmap.width * scale;  val dh = bitmap.height * scale
    val matrix = Matrix().apply {
        setScale(scale, scale)
        // On the overflowing axis (size − dw) / 2 is negative, which moves the bitmap back so its
        // middle stays in the cell.
        postTranslate(left + (size - dw) / 2f, top + (size - dh) / 2f)
    }
    canvas.drawBitmap(bitmap, matrix, Paint(Paint.ANTI_ALIAS_FLAG))
    canvas.restore()
}

private fun drawBrandFooter(
    canvas: Canvas,
    logo: Bitmap?,
    left: Float,
    top: Float,
    primaryColor: Color
) {
    // The logo slot is 114 px square at SCALE 3, with a faint shadow 3 px below it.
    val logoSize = pxF(38f)
    val logoRect = RectF(left, top, left + logoSize, top + logoSize)

    Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0x14000000
        canvas.drawRoundRect(
            RectF(logoRect.left, logoRect.top + pxF(1f), logoRect.right, logoRect.bottom + pxF(1f)),
            pxF(10f), pxF(10f),
            this
        )
    }

    if (logo != null) {
        drawRoundedBitmapInside(canvas, logo, logoRect, pxF(10f))
    } else {
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = primaryColor.copy(alpha = 0.1f).toArgb()
            canvas.drawRoundRect(logoRect, pxF(10f), pxF(10f), this)
        }
        val logoLabelPaint = createTextPaint(pxF(14f), primaryColor.toArgb(), bold = true).apply {
            textAlign = Paint.Align.CENTER
        }
        // The text is centered horizontally by textAlign, while the 15 px baseline shift below the
        // center only roughly centers it vertically.
        canvas.drawText("53", logoRect.centerX(), logoRect.centerY() + pxF(5f), logoLabelPaint)
    }

    val brandX = logoRect.right + pxF(11f)
    val brandNamePaint = createTextPaint(pxF(15.5f), Color(0xFF111827).toArgb(), bold = true)
    val slogaPaint = createTextPaint(pxF(10.5f), Color(0xFF9CA3AF).toArgb(), bold = false)
    canvas.drawText("53Hz", brandX, top + pxF(16.5f), brandNamePaint)
    canvas.drawText("点亮共鸣，找到同频", brandX, top + pxF(32f), slogaPaint)
}


private fun drawRoundedBitmapInside(
    canvas: Canvas,
    bitmap: Bitmap,
    rect: RectF,
    radius: Float
) {
    val path = Path().apply {
        addRoundRect(rect, radius, radius, Path.Direction.CW)
    }

    canvas.save()
    canvas.clipPath(path)

    // Crop a small margin off the source bitmap and draw it slightly beyond the clip rect.
    val sourcePadRatio = 0.055f
    // The shorter side sets the crop: a 512×512 logo loses 28 px from each edge, so src spans 28
    // to 484. The logo is then stretched to the rect, not kept at its aspect ratio.
    val sourcePad = (min(bitmap.width, bitmap.height) * sourcePadRatio).toInt()
    val src = Rect(
        sourcePad,
        sourcePad,
        bitmap.width - sourcePad,
        bitmap.height - sourcePad
    )

    // The destination grows by 1.5 px on each side beyond the clip, so the edges of the scaled
    // image fall outside the rounded clip.
    val destPad = pxF(0.5f)
    val dst = RectF(
        rect.left - destPad,
        rect.top - destPad,
        rect.right + destPad,
        rect.bottom + destPad
    )

    Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG or Paint.DITHER_FLAG).apply {
        canvas.drawBitmap(bitmap, src, dst, this)
    }

    canvas.restore()
}

/**
 * Walks the baseContext chain of wrappers and returns the first Activity, or null if the chain
 * ends without one.
 */
private fun findActivity(context: Context): Activity? {
    var current = context
    while (current is ContextWrapper) {
        if (current is Activity) return current
        current = current.baseContext
    }
    return null
}

/**
 * Each call writes a new time-stamped PNG into cacheDir/share_images, and nothing here deletes old
 * files. check throws IllegalStateException if compress fails, and the authority must match a
 * FileProvider declared for that directory.
 */
fun createShareImageUri(context: Context, bitmap: Bitmap, fileNamePrefix: String): Uri {
    val cacheDir = File(context.cacheDir, "share_images").apply { mkdirs() }
    val imageFile = File(cacheDir, "${fileNamePrefix}_${System.currentTimeMillis()}.png")
    imageFile.outputStream().use { output ->
        check(bitmap.compress(Bitmap.CompressFormat.PNG, 100, output)) {
            "生成分享图失败"
        }
    }
    return FileProvider.getUriForFile(
        context,
        "${context.packageName}.fileprovider",
        imageFile
    )
}

private fun android.content.Intent.grantShareImageRead(
    context: Context,
    uri: Uri
): android.content.Intent {
    // The read grant covers URIs in the data and in the ClipData, so putting the URI in ClipData
    // extends the grant to the app that reads EXTRA_STREAM.
    addFlags(android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION)
    clipData = android.content.ClipData.newUri(context.contentResolver, "分享图", uri)
    return this
}

/**
 * Builds a chooser around a plain image/png ACTION_SEND and passes two in-app LabeledIntents, save
 * and send-to-friend, through EXTRA_INITIAL_INTENTS. Each intent carries its own read grant for
 * the same URI.
 */
fun launchShareImageUri(context: Context, uri: Uri, chooserTitle: String, shareText: String? = null) {
    val baseIntent = android.content.Intent(android.content.Intent.ACTION_SEND).apply {
        type = "image/png"
        putExtra(android.content.Intent.EXTRA_STREAM, uri)
        if (!shareText.isNullOrBlank()) {
            putExtra(android.content.Intent.EXTRA_TEXT, shareText)
        }
    }.grantShareImageRead(context, uri)

    val saveIntent = android.content.Intent(context, SaveShareImageActivity::class.java).apply {
        // The image URI is passed both as data and as a string extra.
        setDataAndType(uri, "image/png")
        putExtra("extra_image_uri", uri.toString())
    }.grantShareImageRead(context, uri)
    val labeledExtraShareIntents = arrayOf(
        LabeledIntent(
            saveIntent,
            context.packageName,
            "保存到相册",
            android.R.drawable.ic_menu_save
        )
    )

    val friendIntent = android.content.Intent(context, ShareImageToFriendActivity::class.java).apply {
        setDataAndType(uri, "image/png")
        putExtra("extra_image_uri", uri.toString())
    }.grantShareImageRead(context, uri)
    val friendExtraShareIntents = arrayOf<Parcelable>(
        LabeledIntent(
            friendIntent,
            context.packageName,
            "发送给好友",
            android.R.drawable.ic_menu_send
        )
    )

    val initialIntents = arrayOf(
        *labeledExtraShareIntents,
        *friendExtraShareIntents
    )

    val intent = android.content.Intent.createChooser(baseIntent, chooserTitle).apply {
        putExtra(android.content.Intent.EXTRA_INITIAL_INTENTS, initialIntents)
    }

    // Starting from an Activity keeps the chooser in its task. Any other context requires
    // FLAG_ACTIVITY_NEW_TASK, or startActivity throws.
    val activity = findActivity(context)
    if (activity != null) {
        activity.startActivity(intent)
    } else {
        intent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }
}

/**
 * The result is truncated toward zero, so px(6f) is 18 and fractional dp values lose their
 * fraction after scaling.
 */
private fun px(dp: Float): Int = (dp * SCALE).toInt()
private fun pxF(dp: Float): Float = dp * SCALE

/**
 * The fixed factor of 3 px per dp ignores device density, so the card has the same pixel size on
 * every device.
 */
private const val SCALE = 3f
private const val SHARE_CARD_WIDTH_PX = 1080
private const val TAG = "DiaryShareRenderer"
