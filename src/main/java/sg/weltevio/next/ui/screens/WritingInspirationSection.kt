/*
 * Connects the inspiration cards to editor state. Choosing a topic stores its id and collapses the
 * cards, and gives a haptic tick if haptics are enabled. Dismissing records the write-hint
 * dismissal for the current user.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import sg.weltevio.next.data.local.OnboardingStore
import sg.weltevio.next.data.local.ThemeStore
import sg.weltevio.next.domain.model.User

@Composable
internal fun WritingInspirationSection(
    selectedWritingTopicId: MutableState<String?>,
    writingCardsExpanded: MutableState<Boolean>,
    haptic: HapticFeedback,
    currentUser: State<User?>,
    contentHorizontalPadding: Dp
) {
    // When there is no current user, or the user has no oid, the dismissal is not recorded. The
    // second padding adds only 12dp below the cards, on top of the horizontal padding.
    WritingInspirationCards(
        onSelect = { topic ->
            selectedWritingTopicId.value = topic.id
            writingCardsExpanded.value = false
            if (ThemeStore.hapticEnabled.value) {
                // The haptic setting is read when the tap happens, so changing it applies to the
                // next selection.
                haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
            }
        },
        onDismiss = { currentUser.value?.oid?.let { OnboardingStore.dismissWriteHint(it) } },
        modifier = Modifier
            .padding(horizontal = contentHorizontalPadding)
            .padding(top = 0.dp, bottom = 12.dp, start = 0.dp, end = 0.dp)
    )
}
