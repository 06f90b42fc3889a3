/*
 * Renders a tappable row with a cloud icon, a label and, for pro users, the cloud draft count.
 * Tapping it runs saveDraft with the editor's state holders and, only when that returns true,
 * opens CloudDiaryDraftsActivity through the caller's result launcher. All the MutableState and
 * list parameters belong to the caller, so any writes saveDraft makes to them are seen by the
 * caller's composition too. The row cannot be tapped while isPublishing is true.
 */
package sg.weltevio.next.ui.screens

import android.content.Context
import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Cloud
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import sg.weltevio.next.data.local.DiaryDraft
import sg.weltevio.next.data.local.DiaryDraftStore
import sg.weltevio.next.data.repository.DiaryDraftSyncCoordinator
import sg.weltevio.next.domain.model.DiaryAudience
import sg.weltevio.next.domain.model.GenderFilter
import sg.weltevio.next.ui.theme.wqyMicrohei

@Composable
internal fun CloudDraftButtonContent(
    isEditMode: Boolean,
    audience: MutableState<DiaryAudience>,
    draftStore: DiaryDraftStore,
    draftSync: DiaryDraftSyncCoordinator,
    ownerId: String,
    keyboardController: SoftwareKeyboardController?,
    focusManager: FocusManager,
    cloudDraftsLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    context: Context,
    isPublishing: MutableState<Boolean>,
    imageUploads: SnapshotStateList<DiaryImageUploadItem>,
    hasUnsavedUserEdits: MutableState<Boolean>,
    hasRestoredLocalDraft: MutableState<Boolean>,
    localDraftClientId: MutableState<String?>,
    content: MutableState<TextFieldValue>,
    genderFilter: MutableState<GenderFilter>,
    selectedCollectionOids: MutableState<Set<String>>,
    localSaveFailed: MutableState<Boolean>,
    lastSavedPayload: MutableState<DiaryDraft?>,
    lastSavedVersion: MutableState<Long?>,
    cloudSyncStatus: MutableState<String?>,
    cloudDraftOid: MutableState<String?>,
    cloudDraftCount: MutableIntState,
    isPro: Boolean,
) {
    // isPublishing.value is read during composition, so the row recomposes and switches its
    // clickable state whenever publishing starts or ends.
    val enabled = !isPublishing.value
    // The click lambda is kept across recompositions and rebuilt only when one of the listed keys
    // changes. The state holders it also uses are not keys, because it reads their current values
    // each time it is tapped.
    val onClick =
        remember(
            isEditMode,
            audience,
            draftStore,
            draftSync,
            ownerId,
            keyboardController,
            focusManager,
            cloudDraftsLauncher,
            context,
        ) {
            {
                // The cloud drafts screen is opened only after the current draft was saved.
                val saved =
                    saveDraft(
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
                // When saveDraft returns false, nothing else happens: the keyboard and focus stay
                // as they are and no screen is launched.
                if (saved) {
                    keyboardController?.hide()
                    // The keyboard is hidden and focus cleared before the launch, so the text
                    // field does not keep input focus behind the opened screen.
                    focusManager.clearFocus()
                    // localDraftClientId.value is read after saveDraft returns, so the intent
                    // carries whatever value the holder has once the save is done.
                    cloudDraftsLauncher.launch(CloudDiaryDraftsActivity.createIntent(context, localDraftClientId.value))
                }
            }
        }
    // clickable comes before fillMaxHeight and padding in the modifier chain, so the touch area
    // spans the full height and also covers the 12dp horizontal padding.
    Row(
        modifier =
            Modifier
                .clickable(enabled = enabled, onClick = onClick)
                .fillMaxHeight()
                .padding(horizontal = 12.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon has no content description because the label text next to it already names the
        // control.
        Icon(
            imageVector = Icons.Outlined.Cloud,
            contentDescription = null,
            modifier = Modifier.size(15.dp),
        )
        Spacer(modifier = Modifier.width(5.dp))
        Text(
            text = "\u8349\u7a3f",
            fontFamily = wqyMicrohei,
            fontWeight = FontWeight.Bold,
            fontSize = 13.sp,
        )
        // The count is read from cloudDraftCount.intValue during composition, so a new count from
        // the save path updates the number. Users who are not pro see only the icon and label.
        if (isPro) {
            Spacer(modifier = Modifier.width(5.dp))
            Text(
                text = cloudDraftCount.intValue.toString(),
                color = MaterialTheme.colorScheme.primary,
                fontWeight = FontWeight.Bold,
                fontSize = 13.sp,
            )
        }
    }
}
