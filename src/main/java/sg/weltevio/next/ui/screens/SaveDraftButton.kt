/*
 * Shows the close icon of the diary draft screen and saves the draft before leaving.
 * SaveDraftButton takes the caller's state holders, draft store and sync coordinator, and is drawn
 * by calling the instance like a function. On click, invoke passes all of them to saveDraft, which
 * returns a Boolean. onNavigateBack runs only after a true result. While isPublishing is true the
 * button is disabled.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.TextFieldValue
import sg.weltevio.next.data.local.DiaryDraft
import sg.weltevio.next.data.local.DiaryDraftStore
import sg.weltevio.next.data.repository.DiaryDraftSyncCoordinator
import sg.weltevio.next.domain.model.DiaryAudience
import sg.weltevio.next.domain.model.GenderFilter

/**
 * Has no state of its own: each MutableState belongs to the caller, so any change made through
 * these holders is seen by the rest of the screen.
 */
internal class SaveDraftButton(
    private val isEditMode: Boolean,
    private val audience: MutableState<DiaryAudience>,
    private val draftStore: DiaryDraftStore,
    private val draftSync: DiaryDraftSyncCoordinator,
    private val ownerId: String,
    private val onNavigateBack: () -> Unit,
    private val imageUploads: SnapshotStateList<DiaryImageUploadItem>,
    private val hasUnsavedUserEdits: MutableState<Boolean>,
    private val hasRestoredLocalDraft: MutableState<Boolean>,
    private val isPublishing: MutableState<Boolean>,
    private val localDraftClientId: MutableState<String?>,
    private val content: MutableState<TextFieldValue>,
    private val genderFilter: MutableState<GenderFilter>,
    private val selectedCollectionOids: MutableState<Set<String>>,
    private val localSaveFailed: MutableState<Boolean>,
    private val lastSavedPayload: MutableState<DiaryDraft?>,
    private val lastSavedVersion: MutableState<Long?>,
    private val cloudSyncStatus: MutableState<String?>,
    private val cloudDraftOid: MutableState<String?>,
    private val cloudDraftCount: MutableIntState,
    private val uiContentColor: Color,
) {
    /**
     * Must run inside composition, because it uses remember and emits an IconButton.
     */
    @Composable
    operator fun invoke() {
        // Closing saves the draft first and only navigates back when the save succeeded.
        val onClick = remember(isEditMode, audience, draftStore, draftSync, ownerId, onNavigateBack) {
            {
                // The state holders are passed, not their values, so saveDraft reads the content,
                // audience and uploads current at click time. The remembered lambda is rebuilt
                // only when one of the six keys changes. It keeps the other holders as they were
                // when it was built.
                val saved = saveDraft(
                    isEditMode,
                    imageUploads,
                    draftStore,
                    draftSync,
                    ownerId,
                    hasUnsavedUserEdits,
                    hasRestoredLocalDraft,
                    isPublishing,
                    localDraftClientId,
                    content,
                    audience,
                    genderFilter,
                    selectedCollectionOids,
                    localSaveFailed,
                    lastSavedPayload,
                    lastSavedVersion,
                    cloudSyncStatus,
                    cloudDraftOid,
                    cloudDraftCount,
                )
                // On a false result nothing else happens here, so the screen stays open.
                if (saved) onNavigateBack()
            }
        }
        // Disabling while publishing stops a close click from starting a draft save during a
        // publish.
        IconButton(
            onClick = onClick,
            enabled = !isPublishing.value,
            content = {
                Icon(
                    Icons.Rounded.Close,
                    "Close",
                    tint = uiContentColor
                )
            }
        )
    }
}
