/*
 * Wraps PullEventItem entries so they serialize together as one events array.
 */
package sg.weltevio.next.data.model

data class PullEventsBatchRequest(
    val events: List<PullEventItem>
)
