/*
 * Places a popup at the anchor's left edge, or at its right edge when alignEnd is set. Vertically
 * it sits verticalMarginPx above the anchor and moves below the anchor when that position would be
 * negative; both coordinates are then clamped into the window.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.window.PopupPositionProvider

internal class MessageQuickActionPositionProvider(
    private val alignEnd: Boolean,
    private val verticalMarginPx: Int,
) : PopupPositionProvider {
    override fun calculatePosition(
        anchorBounds: IntRect,
        windowSize: IntSize,
        layoutDirection: LayoutDirection,
        popupContentSize: IntSize,
    ): IntOffset {
        val x = if (alignEnd) {
            anchorBounds.right - popupContentSize.width
        } else {
            anchorBounds.left
        }.coerceIn(0, (windowSize.width - popupContentSize.width).coerceAtLeast(0))

        // Prefer placing the popup above the anchor; fall back to below when it would go off-screen.
        val aboveY = anchorBounds.top - popupContentSize.height - verticalMarginPx
        val belowY = anchorBounds.bottom + verticalMarginPx
        // For example, with anchor top 40, popup height 80 and margin 8, aboveY is -48, so y
        // becomes the anchor bottom plus 8.
        val y = if (aboveY >= 0) aboveY else belowY
        return IntOffset(
            x = x,
            y = y.coerceIn(0, (windowSize.height - popupContentSize.height).coerceAtLeast(0)),
        )
    }
}
