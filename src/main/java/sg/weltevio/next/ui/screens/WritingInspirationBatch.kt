/*
 * Holds the topic ids now on screen and the shuffled queue of ids still to show.
 */
package sg.weltevio.next.ui.screens

internal data class WritingInspirationBatch(
  val visibleIds: List<String>,
  val remainingIds: List<String>
)
