package sg.weltevio.next.ui.screens

/**
 * Only two states exist, and the enum is internal to the module.
 */
internal enum class ChatSwipeState { Settled, Revealed }
