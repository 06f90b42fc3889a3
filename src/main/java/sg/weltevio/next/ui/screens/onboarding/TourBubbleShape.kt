package sg.weltevio.next.ui.screens.onboarding

import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp

// Rounded speech bubble whose tail leaves the bottom-left corner and points out past the left edge.
internal object TourBubbleShape : Shape {
    override fun createOutline(size: Size, layoutDirection: LayoutDirection, density: Density): Outline {
        with(density) {
            val w = size.width
            val h = size.height
            // Capping the radius at half of each side keeps the corner arcs from overlapping on
            // small bubbles.
            val r = minOf(20.dp.toPx(), w / 2f, h / 2f)
            val tailX = -15.dp.toPx()   // tip sits left of the bubble
            val tailY = h - 3.dp.toPx() // just above the bottom
            val edgeY = h - r
            // Capped at edgeY so the curve ends at or below y = r. For example, h = 40dp and r =
            // 20dp give edgeY = 20dp, so the rise is 18dp.
            val tailRise = minOf(18.dp.toPx(), edgeY) // how far the tail climbs up the left edge
            return Outline.Generic(Path().apply {
                // Traced clockwise from the top edge: the top-right arc, the right side, the
                // bottom-right arc, then the tail.
                moveTo(r, 0f); lineTo(w - r, 0f); arcTo(Rect(w - 2 * r, 0f, w, 2 * r), -90f, 90f, false)
                lineTo(w, edgeY); arcTo(Rect(w - 2 * r, h - 2 * r, w, h), 0f, 90f, false)
                lineTo(14.dp.toPx(), h)                                // tail base on the bottom edge
                lineTo(tailX, tailY)                                   // tail tip
                quadraticBezierTo(0f, h - 5.dp.toPx(), 0f, h - tailRise) // curves back up the left edge
                lineTo(0f, r); arcTo(Rect(0f, 0f, 2 * r, 2 * r), 180f, 90f, false)
                close()
            })
        }
    }
}
