/*
 * Draws an animated cartoon whale into a Compose DrawScope, one frame per call, from a mood, a
 * time value and an optional reaction. draw builds a WhalePose from those inputs, maps the source
 * viewBox onto the draw area, then layers the ground shadow, the balloon, the body group (body,
 * face, spout, attached props) under the pose's lift, squash and tilt, and last the floating props
 * outside that group. The Path and Brush values are built once when the object initializes and
 * reused every frame. Every emoji prop goes through emojiAt and drawEmoji, which set the caller's
 * TextPaint size and alpha before each native text draw.
 */
package sg.weltevio.next.ui.components

import android.text.TextPaint
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.vector.PathParser
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Draws the whale from SVG path data in source viewBox units, scaled to the draw area by a single
 * factor, with the pose's transforms and the mood's props (attached to the body or floating free).
 */
internal object WhaleRenderer {

    // Source viewBox the whale is drawn in.
    const val VIEW_X = -60f
    /**
     * With VIEW_X and VIEW_W the viewBox spans x from -60 to 460; with VIEW_Y and VIEW_H it spans
     * y from -80 to 360.
     */
    const val VIEW_Y = -80f
    const val VIEW_W = 520f
    const val VIEW_H = 440f

    // Period of the fish's lap.
    const val FISH_LAP = 4.2

    // Vertical center of the eyes.
    private const val EYE_Y = 150f

    // Palette.
    val blue = Color(0xFF6FB4F0)
    val blueLight = Color(0xFFA9D8F7)
    val blueDark = Color(0xFF4F8ED6)
    val ink = Color(0xFF2B3F6B)
    /**
     * Same colour as ink at 55% alpha, so every outline reads softer than the features.
     */
    val outline = Color(0xFF2B3F6B).copy(alpha = 0.55f)

    // SVG path data, parsed once.
    private fun svg(d: String): Path = PathParser().parsePathString(d).toPath()

    /**
     * Each Path is built once and then drawn every frame, so nothing may call moveTo, close or
     * similar on these shared instances.
     */
    val bodyPath = svg("M78 196 C 70 120 130 60 206 60 C 282 60 336 116 336 190 C 336 250 290 288 206 288 C 128 288 84 258 78 196 Z")
    val bellyPath = svg("M96 222 C 120 210 170 206 206 206 C 246 206 280 212 306 230 C 290 268 250 288 206 288 C 150 288 112 262 96 222 Z")
    val tailPath = svg("M318 198 c 26 -24 48 -40 62 -46 c -2 18 -10 34 -22 46 c 12 12 20 28 22 46 c -14 -6 -36 -22 -62 -46 z")
    val finLPath = svg("M150 236 c -30 6 -52 26 -56 48 c 22 2 50 -10 66 -30 z")
    val finRPath = svg("M268 240 c 26 2 50 14 60 36 c -22 6 -50 0 -66 -18 z")
    val spoutPaths = listOf(
        svg("M214 62 c -6 -22 2 -40 14 -46 c 4 18 0 34 -8 48 z"),
        svg("M232 70 c 6 -22 24 -34 40 -34 c -4 18 -16 32 -32 40 z"),
    )
    /**
     * Four grooves start at x 140, 176, 212 and 248; the middle two start 4 units lower, at y 228
     * instead of 224.
     */
    val groovePaths = (0..3).map { i ->
        svg("M${140 + i * 36} ${224 + if (i == 1 || i == 2) 4 else 0} q4 26 2 50")
    }

    /**
     * Centre and radius are in viewBox units, because the brush is only used inside draw's scale
     * transform. The highlight centre sits up and to the left of the body's middle.
     */
    private val bodyBrush = Brush.radialGradient(
        0f to blueLight, 0.55f to blue, 1f to blueDark,
        center = Offset(175f, 128f), radius = 196f,
    )
    private val bellyBrush = Brush.radialGradient(
        listOf(Color.White, Color(0xFFDCE9F6)),
        center = Offset(201f, 222f), radius = 120f,
    )

    /**
     * This width is in viewBox units, so the on-screen width grows with the scale factor.
     */
    private val line = Stroke(width = 3f, join = StrokeJoin.Round)

    fun draw(
        scope: DrawScope,
        mood: WhaleMood,
        time: Double,
        reaction: Double?,
        sprites: WhaleSprites,
        emojiPaint: TextPaint,
    ) {
        val pose = WhalePose(mood, time, reaction)
        // Only the width sets the factor, so a 1040-pixel-wide area gives 2.0 whatever its height.
        // Translating by -VIEW_X and -VIEW_Y then moves the viewBox corner (-60, -80) to the
        // canvas origin.
        val scale = scope.size.width / VIEW_W
        val cx = 200f // horizontal center the squash and tilt pivot on
        val cy = 170f // vertical center, same frame

        with(scope) {
            withTransform({ scale(scale, scale, pivot = Offset.Zero); translate(-VIEW_X, -VIEW_Y) }) {
                // ground shadow: shrinks with the float lift
                val shrink = max(0.55, 1 - pose.lift / 90).toFloat()
                sprites.shadow.draw(this, 205f, 296f, shrink, shrink * 0.16f)

                // balloon floats behind the body; its tether rides the body's lift
                if (mood.prop == WhaleMood.Prop.BALLOON) drawBalloon(this, pose, time, emojiPaint)

                // Breath widens x and shortens y. Squash shortens y while dividing x by its square
                // root: squash 0.81 with breath 0 gives scaleX ≈ 1.11 and scaleY 0.81.
                val scaleX = (1 + pose.breath * 0.018) / sqrt(pose.squash)
                val scaleY = (1 - pose.breath * 0.022) * pose.squash
                // The calls compose like canvas operations, so a point is first moved by -(cx,
                // cy), then scaled, rotated, moved back, and finally raised by lift. Squash and
                // tilt therefore pivot on (200, 170), and the lift does not rotate with the tilt.
                withTransform({
                    translate(0f, -pose.lift.toFloat())
                    translate(cx, cy)
                    rotate(pose.tilt.toFloat(), Offset.Zero)
                    scale(scaleX.toFloat(), scaleY.toFloat(), pivot = Offset.Zero)
                    translate(-cx, -cy)
                }) {
                    drawBody(this, pose, sprites)
                    drawFace(this, pose)
                    drawSpout(this, pose)
                    drawAttachedProp(this, pose, mood, time, emojiPaint)
                }

                // Drawn in the unlifted frame. The bubbles, notes and star subtract pose.lift
                // themselves to follow the body; the sparkles, fish and letter stay in place.
                drawFloatingProp(this, pose, mood, time, emojiPaint)
            }
        }
    }

    private fun drawBody(scope: DrawScope, pose: WhalePose, sprites: WhaleSprites) {
        with(scope) {
            // The pivot (318, 198) is the tail path's start point, so the tail swings from where
            // it joins the body. It is drawn before the body so the body covers the tail's root.
            rotated(pose.tail * 14, 318f, 198f) {
                drawPath(tailPath, blue)
                drawPath(tailPath, outline, style = line)
            }

            drawPath(bodyPath, bodyBrush)
            drawPath(bodyPath, outline, style = Stroke(width = 3.5f, join = StrokeJoin.Round))
            drawPath(bellyPath, bellyBrush, alpha = 0.96f)

            // grooves
            for (g in groovePaths) drawPath(g, Color(0xFFC9DAEC), alpha = 0.8f, style = Stroke(3f, cap = StrokeCap.Round))

            // fins swing with the pose
            rotated(-pose.finL * 40 - 10, 150f, 236f) {
                drawPath(finLPath, blue)
                drawPath(finLPath, outline, style = line)
            }
            rotated(pose.finR * 40 + 8, 268f, 240f) {
                drawPath(finRPath, blueDark, alpha = 0.95f)
                drawPath(finRPath, outline, alpha = 0.95f, style = line)
            }

            // The fourth argument is pose.blush times 0.55; the two cheeks sit at mirrored x
            // positions 126 and 266.
            sprites.blush.draw(this, 126f, 182f, 1f, (pose.blush * 0.55).toFloat())
            sprites.blush.draw(this, 266f, 182f, 1f, (pose.blush * 0.55).toFloat())
        }
    }

    private fun drawFace(scope: DrawScope, pose: WhalePose) {
        scope.drawEye(148f, pose.eyesL, pose)
        scope.drawEye(236f, pose.eyesR, pose)
        scope.drawMouth(pose.mouth)
    }

    /** Pupil with two white glints, offset by the pose's look. */
    private fun DrawScope.drawPupil(cx: Float, r: Float, pose: WhalePose) {
        val ex = cx + pose.lookX.toFloat()
        // EYE_Y is the same for both eyes; only cx differs, and the look offset moves both pupils
        // equally.
        val ey = EYE_Y + pose.lookY.toFloat()
        drawCircle(ink, r, Offset(ex, ey))
        // Glints are sized and placed as fractions of r, so WIDE (r 19) enlarges them with the
        // pupil.
        drawCircle(Color.White, r * 0.34f, Offset(ex - r * 0.32f, ey - r * 0.36f))
        drawCircle(Color.White.copy(alpha = 0.8f), r * 0.14f, Offset(ex + r * 0.30f, ey + r * 0.30f))
    }

    private fun DrawScope.strokeInk(path: Path, width: Float) {
        drawPath(path, ink, style = Stroke(width = width, cap = StrokeCap.Round, join = StrokeJoin.Round))
    }

    private fun DrawScope.drawEye(cx: Float, kind: WhaleEyes, pose: WhalePose) {
        // The two callers pass 148 and 236, so 148 counts as the left eye and 236 as the right.
        val left = cx < 200f
        when (kind) {
            WhaleEyes.OPEN -> drawPupil(cx, 15f, pose)
            WhaleEyes.WIDE -> drawPupil(cx, 19f, pose)
            // BLINK and CLOSED bow down by their control dy; HAPPY's negative dy bows upward, into
            // an arc. The curve from quad(cx-15, 152, 15, 6, 30, 0) ends 30 units to the right of
            // its start.
            WhaleEyes.BLINK -> strokeInk(quad(cx - 15, 152f, 15f, 6f, 30f, 0f), 5f)
            WhaleEyes.CLOSED -> strokeInk(quad(cx - 15, 150f, 15f, 7f, 30f, 0f), 5f)
            WhaleEyes.HAPPY -> strokeInk(quad(cx - 16, 154f, 16f, -18f, 32f, 0f), 5.5f)
            WhaleEyes.TIGHT -> strokeInk(
                Path().apply {
                    // Both chevrons point outward. The left one runs from cx+12 to a tip at cx-6
                    // and back, like "<"; the right one mirrors it to a tip at cx+6, like ">".
                    if (left) { moveTo(cx + 12, 138f); relativeLineTo(-18f, 12f); relativeLineTo(18f, 12f) }
                    else { moveTo(cx - 12, 138f); relativeLineTo(18f, 12f); relativeLineTo(-18f, 12f) }
                },
                5f,
            )
        }
    }

    private fun DrawScope.drawMouth(mouth: WhaleMouth) {
        val tongue = Color(0xFFF48AA5)
        when (mouth) {
            // Every mouth is centred on x 200, y 196. SMILE runs from (182, 194) through control
            // (200, 210) to (218, 194), bowing down into a smile.
            WhaleMouth.SMILE -> drawPath(quad(200f - 18, 196f - 2, 18f, 16f, 36f, 0f), ink, style = Stroke(5f, cap = StrokeCap.Round))
            WhaleMouth.SMALL -> drawPath(quad(200f - 7, 196f, 7f, 6f, 14f, 0f), ink, style = Stroke(4.5f, cap = StrokeCap.Round))
            WhaleMouth.O -> drawEllipse(ink, 200f, 196f + 4, 9f, 11f)
            WhaleMouth.GRIN -> {
                // Closing the curve fills the area between the arc and its chord. The tongue is a
                // smaller closed arc of the same kind, drawn afterwards so it sits on top of the
                // dark mouth.
                quad(200f - 26, 196f - 6, 26f, 36f, 52f, 0f).let { drawPath(it.apply { close() }, color = ink) }
                quad(200f - 14, 196f + 10, 14f, 10f, 28f, 0f).let { drawPath(it.apply { close() }, color = tongue) }
            }
            WhaleMouth.YAWN -> {
                drawEllipse(ink, 200f, 196f + 10, 20f, 24f)
                drawEllipse(tongue, 200f, 196f + 20, 11f, 9f)
            }
        }
    }

    private fun drawSpout(scope: DrawScope, pose: WhalePose) {
        // Skipping near-zero values avoids drawing an invisible spout. The alpha reaches 1 once
        // spout is 2/3 or more, and the plume rises 26 units at spout 1.
        if (pose.spout <= 0.01) return
        val alpha = min(1.0, pose.spout * 1.5).toFloat()
        with(scope) {
            withTransform({ translate(0f, (-pose.spout * 26).toFloat()) }) {
                for (path in spoutPaths) {
                    drawPath(path, Color(0xFFD3ECFF), alpha = alpha)
                    drawPath(path, Color(0xFF6FB4F0), alpha = alpha, style = Stroke(3f))
                }
            }
        }
    }

    // === Props =======================================================

    private fun drawAttachedProp(scope: DrawScope, pose: WhalePose, mood: WhaleMood, time: Double, emojiPaint: TextPaint) {
        when (mood.prop) {
            // Same rotation and pivot as the left fin in drawBody, so the prop is held by the fin.
            WhaleMood.Prop.FLOWER, WhaleMood.Prop.COFFEE -> scope.rotated(-pose.finL * 40 - 10, 150f, 236f) {
                val emoji = if (mood.prop == WhaleMood.Prop.FLOWER) "🌷" else "☕️"
                emojiAt(this, emojiPaint, emoji, x = 92.0, y = 258.0, size = 62.0,
                    rotation = if (mood.prop == WhaleMood.Prop.FLOWER) -18.0 else 0.0)
                // Only COFFEE reaches here with a non-flower prop, so only the cup steams.
                if (mood.prop != WhaleMood.Prop.FLOWER) drawSteam(this, time)
            }
            WhaleMood.Prop.HAIR_FLOWER -> emojiAt(scope, emojiPaint, "🌸", x = 262.0, y = 72.0, size = 58.0, rotation = 14.0)
            else -> {}
        }
    }

    /** Two steam wisps rising over the cup, each on a (time/1.8)%1 cycle. */
    private fun drawSteam(scope: DrawScope, time: Double) {
        with(scope) {
            for (i in 0..1) {
                // The second wisp's phase is half a cycle ahead. Each wisp starts at y 220, rises
                // to 186, and fades in and out with a peak alpha of 0.7 at mid-cycle.
                val phase = ((time / 1.8 + i * 0.5) % 1)
                val path = Path().apply {
                    moveTo(82f + i * 18f, (220 - 34 * phase).toFloat())
                    relativeQuadraticTo(-7f, -8f, 0f, -16f)
                    relativeQuadraticTo(7f, -8f, 0f, -16f)
                }
                drawPath(
                    path, Color(0xFFB9C6D8),
                    alpha = (sin(phase * PI) * 0.7).toFloat().coerceIn(0f, 1f),
                    style = Stroke(width = 3.5f, cap = StrokeCap.Round),
                )
            }
        }
    }

    private fun drawBalloon(scope: DrawScope, pose: WhalePose, time: Double, emojiPaint: TextPaint) {
        // The sway has a period of 2.2 and the bob a period of 3.1, so the balloon's motion
        // repeats only slowly.
        val sway = 6 * sin(2 * time * PI / 2.2)
        val bob = sin(2 * time * PI / 3.1)
        val bx = 26 + 4 * bob
        val by = 2 + sway
        with(scope) {
            val tether = Path().apply {
                // Subtracting lift by hand keeps the tether's lower end on the body, because this
                // code runs outside the lifted body transform. The tether ends 2 units left of and
                // 30 units below the balloon's anchor.
                moveTo(100f, (262 - pose.lift).toFloat())
                quadraticTo(44f, (170 + sway).toFloat(), (bx - 2).toFloat(), (by + 30).toFloat())
            }
            drawPath(tether, ink, alpha = 0.45f, style = Stroke(width = 2.5f))
        }
        emojiAt(scope, emojiPaint, "🎈", x = bx, y = by, size = 84.0, rotation = bob * 6)
    }

    private fun drawFloatingProp(scope: DrawScope, pose: WhalePose, mood: WhaleMood, time: Double, emojiPaint: TextPaint) {
        when (mood.prop) {
            WhaleMood.Prop.BUBBLES -> drawBubbles(scope, time, x = 220.0, top = (60 - pose.lift).toDouble())
            WhaleMood.Prop.NOTES -> particles(
                scope, emojiPaint, listOf("🎵", "🎶", "🎵"),
                time, period = 2.7, x = 250.0, top = (70 - pose.lift).toDouble(), rise = 120.0, drift = 70.0, size = 46.0,
            )
            WhaleMood.Prop.SPARKLES -> {
                listOf(52.0 to 70.0, 360.0 to 40.0, 380.0 to 210.0).forEachIndexed { i, (sx, sy) ->
                    val twinkle = (sin(2 * time * PI / 1.1 + i * 2.1) * 0.5 + 0.5)
                    emojiAt(scope, emojiPaint, "✨", x = sx, y = sy, size = 30 + 22 * twinkle, rotation = 0.0, opacity = 0.35 + 0.65 * twinkle)
                }
            }
            WhaleMood.Prop.STAR -> {
                // Each half of the 1.4 period gives one full hop of 22 units, and the rotation
                // still uses the signed sine.
                val hop = abs(sin(2 * time * PI / 1.4)) // |sin| hops, not a circle
                emojiAt(scope, emojiPaint, "⭐️", x = 232.0, y = 14.0 - pose.lift - hop * 22, size = 56.0,
                    rotation = 14 * sin(2 * time * PI / 1.4))
            }
            WhaleMood.Prop.FISH -> {
                val pass = 2 * time * PI / FISH_LAP // one lap across the whale per period
                val depth = sin(2 * time * PI / 1.1)
                scope.withTransform({
                    // x swings from 30 to 370 around 200. cos(pass) is positive while x increases,
                    // which makes scaleX negative, so the glyph is mirrored while moving right.
                    // Multiplying by 4 before clamping completes the flip once |cos| reaches 0.25,
                    // so the turn is quick.
                    translate((200 + sin(pass) * 170).toFloat(), (8 + depth * 7).toFloat())
                    scale(scaleX = (-cos(pass) * 4).coerceIn(-1.0, 1.0).toFloat(), scaleY = 1f, pivot = Offset.Zero)
                    rotate((depth * 8).toFloat(), Offset.Zero)
                }) {
                    drawEmoji(this, emojiPaint, "🐟", 72.0, 1.0)
                }
            }
            WhaleMood.Prop.LETTER -> emojiAt(
                scope, emojiPaint, "✉️", x = 396.0, y = 58 + sin(2 * time * PI / 2.4) * 8,
                size = 70.0, rotation = -12 + sin(2 * time * PI / 2.4) * 6,
            )
            else -> {}
        }
    }

    private fun particles(
        scope: DrawScope, emojiPaint: TextPaint, glyphs: List<String>, time: Double,
        period: Double, x: Double, top: Double, rise: Double, drift: Double, size: Double,
    ) {
        glyphs.forEachIndexed { i, glyph ->
            val phase = ((time / period + i.toDouble() / glyphs.size) % 1)
            // Even glyphs drift the full distance and odd ones 0.6 of it, with a sideways wobble
            // of ±10.
            val dx = phase * drift * (if (i % 2 == 0) 1.0 else 0.6) + sin(2 * phase * PI) * 10
            emojiAt(scope, emojiPaint, glyph,
                x = x + dx, y = top - phase * rise,
                size = size * (0.7 + 0.3 * phase), rotation = 12 * sin(2 * phase * PI),
                opacity = sin(phase * PI))
        }
    }

    private fun drawBubbles(scope: DrawScope, time: Double, x: Double, top: Double) {
        with(scope) {
            for (i in 0..3) {
                // Four bubbles a quarter-cycle apart each rise 130 units over 3.2. Their radius
                // starts at 7 plus (i % 3) * 4, so bubble 3 starts as small as bubble 0.
                val phase = ((time / 3.2 + i / 4.0) % 1)
                val bx = (x + i * 16 - 20 + sin((i + phase) * 2 * PI) * 12).toFloat()
                val by = (top - phase * 130).toFloat()
                val r = (7 + i % 3 * 4 + phase * 6).toFloat()
                val a = sin(phase * PI).toFloat().coerceIn(0f, 1f)
                drawCircle(Color(0xFFDDF0FF), r, Offset(bx, by), alpha = 0.55f * a)
                drawCircle(Color(0xFF8CC4F2), r, Offset(bx, by), alpha = a, style = Stroke(2.5f))
                drawCircle(Color.White, r * 0.25f, Offset(bx - r * 0.35f, by - r * 0.35f), alpha = a)
            }
        }
    }

    // === Transform helpers ===

    private fun emojiAt(
        scope: DrawScope, paint: TextPaint, emoji: String,
        x: Double, y: Double, size: Double,
        rotation: Double, opacity: Double = 1.0,
    ) {
        with(scope) {
            withTransform({ translate(x.toFloat(), y.toFloat()); rotate(rotation.toFloat(), Offset.Zero) }) {
                drawEmoji(this, paint, emoji, size, opacity)
            }
        }
    }

    /** Vertically centered emoji, drawn into the native canvas at the current transform. */
    private fun drawEmoji(scope: DrawScope, paint: TextPaint, emoji: String, size: Double, opacity: Double) {
        // alpha becomes the paint's 0–255 alpha. Values that round to 0 return early, so faded
        // particles cost no text draw.
        val alpha = (opacity.coerceIn(0.0, 1.0) * 255).roundToInt()
        if (alpha == 0) return
        // The paint is shared across calls and its state remains in it. Size and alpha are both
        // set on every call, so one emoji's settings cannot carry over to the next.
        paint.textSize = size.toFloat()
        paint.alpha = alpha
        val metrics = paint.fontMetrics
        // ascent is negative and descent positive, so with ascent -50 and descent 14 the baseline
        // goes at y 18, centring the glyph's vertical extent on the origin. The horizontal anchor
        // follows the paint's own text alignment.
        scope.drawContext.canvas.nativeCanvas.drawText(emoji, 0f, -(metrics.ascent + metrics.descent) / 2, paint)
    }

    private inline fun DrawScope.rotated(degrees: Double, pivotX: Float, pivotY: Float, block: DrawScope.() -> Unit) {
        withTransform({ rotate(degrees.toFloat(), Offset(pivotX, pivotY)) }, block)
    }

    private fun DrawScope.drawEllipse(color: Color, cx: Float, cy: Float, rx: Float, ry: Float) {
        drawOval(color, Offset(cx - rx, cy - ry), Size(rx * 2, ry * 2))
    }

    /**
     * The curve starts at (x, y), with the control point and end point relative to that start.
     */
    private fun quad(x: Float, y: Float, dx1: Float, dy1: Float, dx2: Float, dy2: Float): Path =
        Path().apply { moveTo(x, y); relativeQuadraticTo(dx1, dy1, dx2, dy2) }
}
