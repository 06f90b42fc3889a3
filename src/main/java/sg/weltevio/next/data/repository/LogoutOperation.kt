/*
 * Logs out by trying remote session revocation for up to five seconds, then always clearing local
 * account state and credentials, even after cancellation. Outcomes are reported through the
 * recorder; only a credential-clearing failure reaches the caller.
 */
package sg.weltevio.next.data.repository

import java.util.concurrent.CancellationException
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

suspend fun performLogout(
    revokeSession: suspend () -> Boolean,
    clearAccountState: suspend () -> Unit,
    clearCredentials: suspend () -> Unit,
    recordEvent: (String, String) -> Unit = { _, _ -> },
) {
    // A failing event recorder must never break the logout flow.
    fun record(event: String, value: String) {
        runCatching { recordEvent(event, value) }
    }

    // Remains "cancelled" when cancellation interrupts revocation before a result is assigned.
    var remoteResult = "cancelled"

    try {
        record("logout_requested", "started")
        remoteResult = try {
            withTimeoutOrNull(5_000L) {
                if (revokeSession()) "success" else "rejected"
            } ?: "timeout"
        } catch (cause: CancellationException) {
            // Rethrown so cancellation is not reported as "failed".
            throw cause
        } catch (e: Exception) {
            "failed"
        }
    } finally {
        // NonCancellable lets cleanup run to the end even when the coroutine is already cancelled.
        withContext(NonCancellable) {
            val accountStateCleared = runCatching {
                clearAccountState()
            }.isSuccess
            try {
                try {
                    clearCredentials()
                    record("logout_completed", "success")
                } catch (cause: Exception) {
                    record("logout_completed", "failed")
                    throw cause
                }
            } finally {
                // Reported even when clearing credentials throws.
                record("logout_remote_completed", remoteResult)
                if (!accountStateCleared) {
                    record("logout_cache_clear", "failed")
                }
            }
        }
    }
}
