package sg.weltevio.next.data.repository

import kotlin.jvm.internal.Ref

import sg.weltevio.next.data.model.MomentRefillResponse

// Refreshes the refill status only when the signalled pack is the one being watched.
private suspend fun refillIfPackMatches(
    repository: DiaryRepository,
    signalPackOid: String,
    packOid: String,
    refillState: Ref.ObjectRef<MomentRefillResponse?>
) {
    // Signals for other packs leave refillState untouched.
    if (signalPackOid == packOid) {
        // Replaces any earlier status with a fresh fetch.
        refillState.element = repository.fetchMomentRefillStatus(packOid)
    }
}
