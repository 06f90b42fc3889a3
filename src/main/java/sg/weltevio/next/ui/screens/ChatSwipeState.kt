package sg.weltevio.next.ui.screens

/**
 * Only two states exist, and the enum is private to this file.
 */
private enum class ChatSwipeState { Settled, Revealed }
