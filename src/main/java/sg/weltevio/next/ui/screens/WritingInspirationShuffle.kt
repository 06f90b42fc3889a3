/*
 * Deals topic ids in batches of four. Each call either takes the next four from the queue or, when
 * the queue is empty or no longer fits the topics, reshuffles while skipping the ids just shown.
 * Restoring splits a flat saved list into visible and queued ids, and reshuffles if that split
 * fails validation.
 */
package sg.weltevio.next.ui.screens

import kotlin.random.Random

const val WRITING_INSPIRATION_BATCH_SIZE = 4

internal fun nextWritingInspirationBatch(
  topicIds: List<String>,
  current: WritingInspirationBatch? = null,
  random: Random = Random.Default
): WritingInspirationBatch {
  val ids = topicIds.distinct()
  // Having two batches' worth lets a reshuffle skip four shown ids and still fill a batch.
  require(ids.size >= WRITING_INSPIRATION_BATCH_SIZE * 2)
  require(ids.size % WRITING_INSPIRATION_BATCH_SIZE == 0)

  if (current != null && current.isValid(ids) && current.remainingIds.isNotEmpty()) {
    return WritingInspirationBatch(
      visibleIds = current.remainingIds.take(WRITING_INSPIRATION_BATCH_SIZE),
      remainingIds = current.remainingIds.drop(WRITING_INSPIRATION_BATCH_SIZE)
    )
  }

  val previousIds = current?.visibleIds.orEmpty().toSet()
  val visibleIds = ids
    .filterNot { it in previousIds }
    .shuffled(random)
    .take(WRITING_INSPIRATION_BATCH_SIZE)
  // With 8 ids, A-D shown and an empty queue, the new batch is four of E-H and A-D are queued
  // again.
  val remainingIds = ids.filterNot { it in visibleIds }.shuffled(random)

  return WritingInspirationBatch(visibleIds = visibleIds, remainingIds = remainingIds)
}

internal fun restoreWritingInspirationBatch(
  savedIds: List<String>,
  topicIds: List<String>
): WritingInspirationBatch {
  val candidate = WritingInspirationBatch(
    visibleIds = savedIds.take(WRITING_INSPIRATION_BATCH_SIZE),
    remainingIds = savedIds.drop(WRITING_INSPIRATION_BATCH_SIZE)
  )
  return if (candidate.isValid(topicIds)) candidate else nextWritingInspirationBatch(topicIds)
}

private fun WritingInspirationBatch.isValid(topicIds: List<String>): Boolean {
  val savedIds = visibleIds + remainingIds
  return visibleIds.size == WRITING_INSPIRATION_BATCH_SIZE &&
    remainingIds.size % WRITING_INSPIRATION_BATCH_SIZE == 0 &&
    savedIds.size == savedIds.distinct().size &&
    savedIds.all { it in topicIds }
}
