/*
 * Suspends while it forwards every event from the repository's SSE manager to an
 * EchoRefillCollector that holds the refill signal channel.
 */
package sg.weltevio.next.data.repository

import kotlinx.coroutines.channels.Channel

internal suspend fun collectRefillSignals(repository: DiaryRepository, refillSignals: Channel<String>) {
    repository.sseManager.events.collect(EchoRefillCollector(refillSignals))
}
