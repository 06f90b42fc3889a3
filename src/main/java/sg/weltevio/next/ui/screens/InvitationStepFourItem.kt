/*
 * Renders the fourth step of the invitation list: a numbered header, then a note that shows the
 * current invite code or the error from fetching it. The note's copy callback passes the chosen
 * reply and invitationState to copyReply. Its retry callback only increments
 * invitationAttemptState, so whatever observes that counter decides when a new code is requested.
 * All three states belong to the caller and are shared with this item.
 */
package sg.weltevio.next.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.unit.dp
import kotlin.random.Random
import sg.weltevio.next.data.model.InvitationDataResponse

internal class InvitationStepFourItem(
    private val palette: XhsPalette,
    private val random: Random,
    private val clipboardManager: ClipboardManager,
    private val context: Context,
    private val invitationState: MutableState<InvitationDataResponse?>,
    private val invitationErrorState: MutableState<String?>,
    private val invitationAttemptState: MutableState<Int>,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        StepHeader(
            number = "4",
            title = "发出去之后",
            palette = palette,
            modifier = Modifier.padding(top = 28.dp, bottom = 12.dp),
        )
        // Read once per composition; while no invitation has loaded, the note receives a null
        // code.
        val invitation = invitationState.value
        AfterPostNote(
            palette = palette,
            inviteCode = invitation?.code,
            codeError = invitationErrorState.value,
            random = random,
            onCopyReply = { reply -> copyReply(clipboardManager, context, invitationState, reply) },
            onRetryCode = { invitationAttemptState.value += 1 },
        )
    }
}
