/*
 * Replaces a shared refill-state holder with a freshly fetched status for the given pack.
 */
package sg.weltevio.next.data.repository

import kotlin.jvm.internal.Ref

import sg.weltevio.next.data.model.MomentRefillResponse

private suspend fun refillPack(
    repository: DiaryRepository,
    packOid: String,
    refillState: Ref.ObjectRef<MomentRefillResponse?>
) {
    // The result reaches callers only through the holder.
    refillState.element = repository.fetchMomentRefillStatus(packOid)
}
