package sg.weltevio.next.data.repository

// Wraps the given block in a fresh suspend lambda that simply runs it.
internal fun <T> attemptBlock(block: suspend () -> T): suspend () -> T = { block() }
