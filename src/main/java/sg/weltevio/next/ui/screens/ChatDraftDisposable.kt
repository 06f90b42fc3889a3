/*
 * Saves the chat's latest draft when the effect is disposed: blank text clears the stored draft
 * and any other text is saved.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State

import sg.weltevio.next.data.local.ChatDraftStore

internal class ChatDraftDisposable(
    private val draftStore: ChatDraftStore,
    private val myUserOid: String,
    private val chatOid: String,
    private val latestDraftReady: State<Boolean>,
    private val latestDraftText: State<String>,
) : DisposableEffectResult {
    override fun dispose() {
        // Until the draft is marked ready nothing is written, so a blank value read at this point
        // cannot clear a stored draft.
        if (!latestDraftReady.value) return
        val v = latestDraftText.value
        if (v.isBlank()) {
            draftStore.clearDraft(myUserOid, chatOid)
        } else {
            draftStore.saveDraft(myUserOid, chatOid, v)
        }
    }
}
