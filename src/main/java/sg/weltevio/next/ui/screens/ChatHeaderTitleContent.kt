/*
 * Renders a chat screen's header title as a composable lambda: a centered row with an optional
 * small spinner, the title text, and optional Pro and official badges. The class keeps the state
 * holders themselves rather than their values and reads `.value` inside `invoke`. Compose
 * therefore recomposes the header when the loading flag, the chat info or the current user
 * changes. Each optional element brings its own spacer, so no gap is left when that element is
 * hidden.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import sg.weltevio.next.ui.components.resolveDisplayNameColor

internal class ChatHeaderTitleContent(
    private val isFeedbackAssistant: Boolean,
    private val isDarkTheme: Boolean,
    private val context: android.content.Context,
    private val showHeaderLoadingIndicator: androidx.compose.runtime.MutableState<Boolean>,
    private val chatInfo: androidx.compose.runtime.MutableState<sg.weltevio.next.domain.model.Chat?>,
    private val currentUser: androidx.compose.runtime.State<sg.weltevio.next.domain.model.User?>
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        androidx.compose.foundation.layout.Row(horizontalArrangement = androidx.compose.foundation.layout.Arrangement.Center, verticalAlignment = androidx.compose.ui.Alignment.CenterVertically) {
            // The 14dp spinner and its 8dp gap appear only while the loading flag is true, which
            // shifts the title to the right.
            if (showHeaderLoadingIndicator.value) {
                androidx.compose.material3.CircularProgressIndicator(modifier = androidx.compose.ui.Modifier.size(14.dp), color = androidx.compose.material3.MaterialTheme.colorScheme.primary, strokeWidth = 1.8.dp)
                androidx.compose.foundation.layout.Spacer(modifier = androidx.compose.ui.Modifier.width(8.dp))
            }
            // Feedback-assistant chats always get a fixed title. Other chats use the peer's
            // display name, falling back to a fixed string while the chat info or its peer is
            // still null.
            val titleText = if (isFeedbackAssistant) "小客服" else (chatInfo.value?.peerUser?.displayName ?: "聊天")
            val isPro = chatInfo.value?.peerUser?.isPro == true
            val defaultTextColor = if (isDarkTheme) androidx.compose.ui.graphics.Color.White else androidx.compose.ui.graphics.Color.Black
            // The Pro flag comes from the peer, but the colour id comes from the current user;
            // when either theme applies, black or white is passed in as the default colour.
            val titleColor = resolveDisplayNameColor(isPro, currentUser.value?.nameColorId, defaultTextColor)
            androidx.compose.material3.Text(text = titleText, color = titleColor, fontWeight = androidx.compose.ui.text.font.FontWeight.Bold, fontFamily = sg.weltevio.next.ui.theme.wqyMicrohei)
            // The Pro check is repeated here. Tapping the badge opens ProActivity tagged with the
            // chat-profile-badge entry source, using the captured context.
            if (chatInfo.value?.peerUser?.isPro == true) {
                androidx.compose.foundation.layout.Spacer(modifier = androidx.compose.ui.Modifier.width(6.dp))
                sg.weltevio.next.ui.components.ProNameBadge(size = 14.dp, onClick = {
                    sg.weltevio.next.ui.screens.ProActivity.open(context, sg.weltevio.next.data.model.MembershipEntrySource.CHAT_PROFILE_BADGE)
                })
            }
            // OfficialBadge appears only when the peer's `acc` equals the literal "a_bot". A null
            // chat or peer fails both this check and the Pro check, so no badge is shown.
            if (chatInfo.value?.peerUser?.acc == "a_bot") {
                androidx.compose.foundation.layout.Spacer(modifier = androidx.compose.ui.Modifier.width(6.dp))
                OfficialBadge()
            }
        }
    }
}
