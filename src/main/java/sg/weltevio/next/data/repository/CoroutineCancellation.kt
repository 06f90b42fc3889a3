package sg.weltevio.next.data.repository

import java.util.concurrent.CancellationException
import kotlinx.coroutines.TimeoutCancellationException

internal fun Throwable.rethrowIfCancellation() {
    if (this is CancellationException && this !is TimeoutCancellationException) {
        throw this
    }
}

internal fun rethrowIfCancellation(e: Throwable) = e.rethrowIfCancellation()
