package sg.weltevio.next.data.repository

import java.util.concurrent.CancellationException
import kotlinx.coroutines.TimeoutCancellationException

internal fun Throwable.rethrowIfCancellation() {
    if (this is CancellationException && this !is TimeoutCancellationException) {
        throw this
    }
}

/** The same check, for callers that pass the exception. */
@JvmName("rethrowIfCancellationOf")
internal fun rethrowIfCancellation(e: Throwable) = e.rethrowIfCancellation()
