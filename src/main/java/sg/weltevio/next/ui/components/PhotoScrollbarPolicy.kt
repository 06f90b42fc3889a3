package sg.weltevio.next.ui.components

// Maps scroll progress to the first item index of the target row.
internal fun scrollbarTargetIndex(
    progress: Float,
    itemCount: Int,
    columns: Int
): Int {
    if (itemCount <= 1) return 0

    // Non-finite progress falls back to the top.
    val safeProgress = if (progress.isFinite()) {
        progress.coerceIn(0f, 1f)
    } else {
        0f
    }
    val safeColumns = columns.coerceAtLeast(1)
    val maxIndex = (itemCount - 1) / safeColumns
    // Example: progress 0.5, 10 items, 3 columns gives row 1, index 3.
    return (safeProgress * maxIndex).toInt() * safeColumns
}
