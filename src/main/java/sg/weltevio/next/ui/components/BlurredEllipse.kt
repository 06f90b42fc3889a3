package sg.weltevio.next.ui.components

import android.graphics.Bitmap
import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.Paint
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.toArgb
import kotlin.math.ceil

/**
 * A soft, blurred ellipse rendered once into an [ImageBitmap] and then redrawn
 * with a single `drawImage` call. The sprite is rasterised at [SPRITE_SCALE]
 * times its size and scaled back down when drawn.
 */
internal class BlurredEllipse(
    rx: Float,
    ry: Float,
    sigma: Float,
    color: Color
) {
    /** Half of the sprite's footprint; the blob spans this around its centre. */
    val halfWidth: Float = rx + sigma * 3f
    /**
     * Three sigma of padding per side leaves room for the blur falloff, so rx 20 and sigma 4 give
     * halfWidth 32 and a 128px-wide bitmap.
     */
    val halfHeight: Float = ry + sigma * 3f

    val image: ImageBitmap = Bitmap.createBitmap(
        ceil(halfWidth * 2f * SPRITE_SCALE).toInt(),
        ceil(halfHeight * 2f * SPRITE_SCALE).toInt(),
        Bitmap.Config.ARGB_8888
    ).let { bitmap ->
        val canvas = Canvas(bitmap)
        // Drawing then uses unscaled coordinates while filling the oversized bitmap.
        canvas.scale(SPRITE_SCALE, SPRITE_SCALE)
        // With sigma 4 the blur radius passed in is about 6.06.
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            this.color = color.toArgb()
            // Converts the requested sigma into BlurMaskFilter's radius.
            maskFilter = BlurMaskFilter(
                (sigma - 0.5f) / 0.57735f,
                BlurMaskFilter.Blur.NORMAL
            )
        }
        // Insets equal the padding, so the oval sits centred in the sprite.
        val left = halfWidth - rx
        val top = halfHeight - ry
        canvas.drawOval(
            left, top,
            left + rx * 2f, top + ry * 2f,
            paint
        )
        bitmap.asImageBitmap()
    }

    /**
     * Draws the sprite centred on ([cx], [cy]) scaled by [factor], with [alpha]
     * clamped to 0..1.
     */
    fun draw(scope: DrawScope, cx: Float, cy: Float, factor: Float, alpha: Float) {
        val ctx = scope.drawContext
        // The canvas and size are restored in finally so the scope is not left translated or
        // scaled, even if drawImage throws.
        val savedSize = ctx.size
        ctx.canvas.save()
        try {
            // drawImage draws at the image's top-left; offset so the sprite is centred,
            // then shrink from the SPRITE_SCALE-baked oversize down to the target size.
            ctx.transform.translate(cx - halfWidth * factor, cy - halfHeight * factor)
            // With factor 1 this is 0.5, undoing the 2x raster so the sprite spans halfWidth *
            // factor around the centre.
            val invScale = factor / SPRITE_SCALE
            ctx.transform.scale(invScale, invScale, Offset.Zero)
            scope.drawImage(image, alpha = alpha.coerceIn(0f, 1f))
        } finally {
            ctx.canvas.restore()
            ctx.size = savedSize
        }
    }

    private companion object {
        /** Oversize factor baked into the raster. */
        const val SPRITE_SCALE = 2f
    }
}
