/*
 * Shows the collection editor's save button and the text style shared by the editor's buttons. A
 * click trims the title and description and passes them, together with the public flag, the
 * cover-changed flag and the cover oid, to onSave; nothing happens while the title is blank or a
 * cover is uploading.
 */
package sg.weltevio.next.ui.screens

import sg.weltevio.next.ui.theme.wqyMicrohei
import androidx.compose.ui.text.TextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class CollectionEditorSaveButton(
    private val titleState: MutableState<String>,
    private val sessionUploadedCoverOidState: MutableState<String?>,
    private val onSave: (title: String, description: String, isPublic: Boolean, coverChanged: Boolean, coverImageOid: String?) -> Unit,
    private val descriptionState: MutableState<String>,
    private val publicState: MutableState<Boolean>,
    private val coverChangedState: MutableState<Boolean>,
    private val coverOidState: MutableState<String?>,
    private val uploadingCoverState: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        val saveNow = remember(titleState, sessionUploadedCoverOidState, onSave, descriptionState, publicState, coverChangedState, coverOidState) {
            {
                // The same condition as enabled is checked again inside the click, so a stale
                // click does nothing; for example, a title of "  Trip  " is saved as "Trip", while
                // "   " is skipped.
                if (titleState.value.isNotBlank() && !uploadingCoverState.value) {
                    // Cleared before onSave, so this state no longer holds the uploaded cover oid
                    // once that cover has been saved.
                    sessionUploadedCoverOidState.value = null
                    onSave(
                        titleState.value.trim(),
                        descriptionState.value.trim(),
                        publicState.value,
                        coverChangedState.value,
                        coverOidState.value,
                    )
                }
            }
        }
        Button(
            onClick = saveNow, 
            enabled = titleState.value.isNotBlank() && !uploadingCoverState.value,
            content = { 
                
                Text(text = "保存", style = AppSurfaceTokens.titleStyle())
            
            }
        )
    }
}

/** Text styles shared by the collection editor's buttons. */
internal object AppSurfaceTokens {
    @Composable
    fun titleStyle(): TextStyle = MaterialTheme.typography.titleSmall.copy(fontFamily = wqyMicrohei)
}
