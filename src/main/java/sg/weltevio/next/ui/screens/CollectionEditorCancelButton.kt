/*
 * Shows the collection editor's cancel button. A click first passes the session's uploaded-cover
 * state to discardSessionUploadedCover and then calls onDismiss.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import sg.weltevio.next.data.repository.DiaryRepository

internal class CollectionEditorCancelButton(
    private val sessionUploadedCoverOidState: MutableState<String?>,
    private val scope: CoroutineScope,
    private val repository: DiaryRepository,
    private val onDismiss: () -> Unit,
    private val uploadingCoverState: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        // uploadingCoverState is left out of the keys because the click lambda does not use it.
        val cancelNow = remember(sessionUploadedCoverOidState, scope, repository, onDismiss) {
            {
                discardSessionUploadedCover(scope, sessionUploadedCoverOidState, repository)
                onDismiss()
            }
        }
        TextButton(
            onClick = cancelNow, 
            enabled = !uploadingCoverState.value,
            content = { 
                
                Text(text = "取消", style = AppSurfaceTokens.titleStyle())
            
            }
        )
    }
}
