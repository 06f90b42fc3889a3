package sg.weltevio.next.data.repository

import java.io.IOException
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeout
import retrofit2.HttpException

/**
 * Client-side retry policy for chat message sends.
 *
 * Invariants this enforces:
 *  - Only transient failures are retried (network/timeout, 408/429/5xx). Other failures fail fast.
 *  - Exponential backoff with a hard attempt count AND a wall-clock deadline, so a stuck call can
 *    never spin forever. The deadline also bounds each attempt so one hung request cannot consume
 *    the entire send budget.
 */
data class ChatSendRetryPolicy(
    val maxAttempts: Int,
    val initialBackoffMillis: Long,
    val maxBackoffMillis: Long,
    val attemptTimeoutMillis: Long,
    val deadlineMillis: Long,
) {
    fun backoffMillis(failedAttempt: Int): Long {
        // Attempt 1 waits the initial backoff; capping the shift at 20 bounds the multiplier near
        // one million.
        val exponent = (failedAttempt - 1).coerceIn(0, 20)
        // TEXT waits 1000, 2000, 4000, then 8000 ms, which is also the cap.
        return (initialBackoffMillis shl exponent).coerceAtMost(maxBackoffMillis)
    }

    fun shouldRetry(failedAttempt: Int, error: Throwable, elapsedMillis: Long): Boolean {
        if (failedAttempt >= maxAttempts) return false
        if (!isTransient(error)) return false
        // Retries only if the whole wait ends before the deadline.
        return elapsedMillis + backoffMillis(failedAttempt) < deadlineMillis
    }

    /**
     * Runs [attempt] until it succeeds, a failure is non-retryable, attempts are exhausted, or the
     * deadline would be exceeded. Returns the last [Result]. [onRetry] is invoked before each wait.
     */
    suspend fun <T> execute(
        nowMillis: () -> Long = { System.nanoTime() / 1_000_000 },
        onRetry: (failedAttempt: Int, error: Throwable, delayMillis: Long) -> Unit = { _, _, _ -> },
        attempt: suspend (attemptNumber: Int) -> Result<T>,
    ): Result<T> {
        val start = nowMillis()
        var attemptNumber = 1
        var result: Result<T>
        while (true) {
            val elapsed = nowMillis() - start
            val remaining = deadlineMillis - elapsed
            result = try {
                // Remaining can be zero or negative after slow attempts, so the 1 ms floor keeps
                // the timeout positive.
                withTimeout(minOf(attemptTimeoutMillis, remaining).coerceAtLeast(1L)) {
                    attempt(attemptNumber)
                }
            } catch (_: TimeoutCancellationException) {
                // Turning the timeout into a failure stops it from cancelling the caller's
                // coroutine.
                Result.failure(ChatSendAttemptTimeoutException())
            }
            val failure = result.exceptionOrNull() ?: return result
            // Read again after the attempt so its duration counts against the deadline.
            val elapsedMillis = nowMillis() - start
            if (!shouldRetry(attemptNumber, failure, elapsedMillis)) return result
            val waitMillis = backoffMillis(attemptNumber)
            onRetry(attemptNumber, failure, waitMillis)
            delay(waitMillis)
            attemptNumber += 1
        }
    }

    companion object {
        /**
         * 408 and 429 are request timeout and too many requests; other 4xx codes fail fast.
         */
        fun isTransient(error: Throwable): Boolean = when (error) {
            is TimeoutCancellationException -> true
            is IOException -> true
            is HttpException -> error.code() >= 500 || error.code() == 408 || error.code() == 429
            else -> false
        }

        /** Text messages. */
        val TEXT = ChatSendRetryPolicy(
            maxAttempts = 4,
            initialBackoffMillis = 1_000L,
            maxBackoffMillis = 8_000L,
            attemptTimeoutMillis = 20_000L,
            deadlineMillis = 60_000L,
        )

        /** Voice messages: a longer per-attempt timeout and deadline. */
        val VOICE = ChatSendRetryPolicy(
            maxAttempts = 4,
            initialBackoffMillis = 1_000L,
            maxBackoffMillis = 8_000L,
            attemptTimeoutMillis = 60_000L,
            deadlineMillis = 150_000L,
        )
    }
}
