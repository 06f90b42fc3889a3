package sg.weltevio.next.ui.screens

// Inverts a boolean flag emitted by a flow.
internal val negateFlag: suspend (Boolean) -> Boolean = { value -> !value }
