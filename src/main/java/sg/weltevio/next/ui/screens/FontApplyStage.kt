package sg.weltevio.next.ui.screens

/**
 * Exactly two stages exist; nothing marks a change that has not started.
 */
private enum class FontApplyStage {
    APPLYING,
    APPLIED,
}
