package sg.weltevio.next.ui.screens.onboarding

/** Where a bubble's vertical edge sits. */
internal sealed interface BubbleAnchor {
    data class Top(val y: Float) : BubbleAnchor
    data class Bottom(val y: Float) : BubbleAnchor

    /** The span a bubble of [bubbleHeight] px occupies when placed at this anchor. */
    fun place(bubbleHeight: Float, minTop: Float): PlacedBubble = when (this) {
        // Pin the top edge as given.
        is Top -> PlacedBubble(y, y + bubbleHeight)
        // Bottom anchor: sit on/above y, but never above minTop.
        is Bottom -> {
            // A bubble taller than y − minTop is pushed down past y. With y = 100, height 80 and
            // minTop 40, it spans 40..120.
            val top = (y - bubbleHeight).coerceAtLeast(minTop)
            PlacedBubble(top, top + bubbleHeight)
        }
    }
}
