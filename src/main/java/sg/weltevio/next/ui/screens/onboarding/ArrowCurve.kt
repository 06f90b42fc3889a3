package sg.weltevio.next.ui.screens.onboarding

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Path
import kotlin.math.PI
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.sin

/** A curved, tapered arrow: a cubic Bezier from [p0] to a tip that stops short of a target.
 *  All geometry is in canvas px. */
internal class ArrowCurve(
    val p0: Offset,             // base
    target: Rect,               // the thing being pointed at
    round: Boolean,             // treat the target as a circle of its larger half-size, else stop at its box edge
    gap: Float,
) {
    val p3: Offset              // the tip, stopping gap short of the target

    // Two control points bulge the line out, so even a straight base-to-tip line reads curved.
    val c1: Offset
    val c2: Offset
    // Unit direction from the base towards the target's centre.
    val aim: Offset

    init {
        val c = target.center
        val d0 = p0 - c
        // The floor of 1 px avoids dividing by zero when the base sits on the target's centre; the
        // tip then lands on the centre.
        val dist = d0.getDistance().coerceAtLeast(1f)
        val vx = d0.x / dist
        val vy = d0.y / dist
        val half = if (round) maxOf(target.width, target.height) / 2f else {
            // The ray leaves the box where it first meets a side. For a 100×40 box and direction
            // (0.6, 0.8), tx = 83.3 and ty = 25, so the reach is 25. A near-zero component lets
            // the other axis decide.
            val tx = if (kotlin.math.abs(vx) < 0.001f) Float.MAX_VALUE else (target.width / 2f) / kotlin.math.abs(vx)
            val ty = if (kotlin.math.abs(vy) < 0.001f) Float.MAX_VALUE else (target.height / 2f) / kotlin.math.abs(vy)
            minOf(tx, ty)
        }
        val reach = half + gap
        p3 = Offset(c.x + vx * reach, c.y + vy * reach)

        val d = (p0 - p3).getDistance()
        val bow = d * 0.45f
        // The first handle pulls vertically towards the tip and horizontally away from it.
        val up = if (p3.y < p0.y) -1f else 1f
        val side = if (p0.x >= p3.x) 1f else -1f
        c1 = Offset(p0.x + side * d * 0.18f, p0.y + up * bow)
        // Placing c2 back along the centre-to-base line makes the end tangent equal to aim, so the
        // tip always points at the centre.
        c2 = Offset(p3.x + vx * d * 0.35f, p3.y + vy * d * 0.35f)
        aim = Offset(-vx, -vy)
    }

    fun point(t: Float): Offset {
        val u = 1 - t
        val w0 = u * u * u
        val w1 = 3 * u * u * t
        val w2 = 3 * u * t * t
        val w3 = t * t * t
        return Offset(
            w0 * p0.x + w1 * c1.x + w2 * c2.x + w3 * p3.x,
            w0 * p0.y + w1 * c1.y + w2 * c2.y + w3 * p3.y,
        )
    }

    /** Unit tangent at [t] — the direction things travel along the curve. */
    fun direction(t: Float): Offset {
        val u = 1 - t
        var dx = 3 * u * u * (c1.x - p0.x) + 6 * u * t * (c2.x - c1.x) + 3 * t * t * (p3.x - c2.x)
        var dy = 3 * u * u * (c1.y - p0.y) + 6 * u * t * (c2.y - c1.y) + 3 * t * t * (p3.y - c2.y)
        // The 0.001 floor keeps coinciding control points from dividing by zero.
        val len = max(0.001f, kotlin.math.sqrt(dx * dx + dy * dy))
        dx /= len; dy /= len
        return Offset(dx, dy)
    }

    /** A closed ribbon outlining the curve, tapered. [progress] (0..1) cuts the line off short. */
    fun stroke(progress: Float, unit: Float): Path {
        /** Stroke half-width in px at parameter tt — thin at the base, widening towards the tip. */
        fun half(s: Float, tt: Float): Float =
            (kotlin.math.sin(tt * PI.toFloat() / 2) * 1.9f + 1.3f) / 2 * s

        /** Half-disc closing one end of the stroke, centred on the curve so the outline joins cleanly. */
        fun cap(s: Float, tt: Float, headAngle: Float): List<Offset> {
            val c = point(tt)
            val r = half(s, tt)
            // Only the seven interior points are added, because the two ends of the half-turn are
            // already the last left and right samples.
            return (1 until 8).map { i ->
                val a = headAngle - i * PI.toFloat() / 8
                Offset(c.x + cos(a) * r, c.y + sin(a) * r)
            }
        }

        return Path().apply {
            // Near-zero progress yields an empty path.
            if (progress <= 0.01f) return@apply
            val n = 36
            val left = ArrayList<Offset>(n + 1)
            val right = ArrayList<Offset>(n + 1)
            for (i in 0..n) {
                // Sampling only 0..progress keeps the same curve and cuts it short instead of
                // rescaling it.
                val tt = progress * i / n
                val p = point(tt)
                val q = direction(tt)
                val nx = -q.y; val ny = q.x
                // The half-width runs from 0.65·unit at t = 0 to 1.6·unit at t = 1.
                val h = half(unit, tt)
                left += Offset(p.x + nx * h, p.y + ny * h)
                right += Offset(p.x - nx * h, p.y - ny * h)
            }
            // Ring = left out, tip cap over, right back in, base cap over. Two half-discs at the ends keep
            // the outline one clean closed shape even as the polygon hugs the curve.
            val dTip = direction(progress)
            val dBase = direction(0f)
            val ring = buildList {
                addAll(left)
                addAll(cap(unit, progress, atan2(dTip.y, dTip.x) + PI.toFloat() / 2))
                addAll(right.asReversed())
                addAll(cap(unit, 0f, atan2(dBase.y, dBase.x) - PI.toFloat() / 2))
            }
            moveTo(ring[0].x, ring[0].y)
            for (i in 1 until ring.size) lineTo(ring[i].x, ring[i].y)
            close()
        }
    }
}
