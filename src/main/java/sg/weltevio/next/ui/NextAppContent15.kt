/*
 * Hosts the chat detail route: it reads the chat id from the back stack arguments and the
 * signed-in user's id from state, then redirects home when social is off or shows the chat screen.
 * While a user is present, an interstitial ad is preloaded once per chat id. A single leave action
 * notifies the ad controller before popping, and it serves both the system back button and the
 * screen's own back callback.
 */
package sg.weltevio.next.ui

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import sg.weltevio.next.ads.ChatExitInterstitialAdGate
import sg.weltevio.next.ads.PangleChatExitInterstitialAdController
import sg.weltevio.next.data.repository.ChatRepository
import sg.weltevio.next.data.repository.SSEManager
import sg.weltevio.next.data.repository.StickerRepository
import sg.weltevio.next.domain.model.User
import sg.weltevio.next.ui.components.shouldSuppressPullAds
import sg.weltevio.next.ui.screens.ChatDetailScreen
import sg.weltevio.next.ui.screens.UserProfileActivity

@Composable
internal fun AnimatedContentScope.NextAppContent15(backStackEntry: NavBackStackEntry, navController: NavHostController, chatRepository: ChatRepository, stickerRepository: StickerRepository, sseManager: SSEManager, context: Context, currentUserState: State<User?>, socialEnabledState: State<Boolean>) {
    // A missing argument becomes an empty id rather than null.
    val chatOid = backStackEntry.arguments?.getString("chatOid") ?: ""
    val currentUser = currentUserState.value
    // An absent user yields an empty id, which renders neither branch, so the route stays blank
    // until the user state fills in.
    val currentUserOid = currentUser?.oid ?: ""
    val socialEnabled = socialEnabledState.value
    if (!socialEnabled) {
        // Social features are off: send the user back to home
        LaunchedEffect(Unit) {
            nextAppNavigateHome16(navController)
        }
    } else if (currentUserOid.isNotEmpty()) {
        // The chat-exit interstitial is preloaded on open and tried when the chat is left.
        LaunchedEffect(chatOid) {
            val isPro = shouldSuppressPullAds(context)
            // Because the effect is keyed on chatOid, switching to another chat re-runs the
            // preload check.
            if (ChatExitInterstitialAdGate.shouldPreload(isPro)) PangleChatExitInterstitialAdController.preload(context, isPro)
        }
        // Pro status is recomputed at exit rather than reused from preload, and the trailing Unit
        // gives the lambda the () -> Unit type that BackHandler expects.
        val leaveChat = {
            PangleChatExitInterstitialAdController.onChatExited(shouldSuppressPullAds(context))
            navController.popBackStack()
            Unit
        }
        BackHandler(onBack = leaveChat)
        ChatDetailScreen(
            chatOid = chatOid,
            currentUserOid = currentUserOid,
            currentAvatarPath = currentUserState.value?.avatarPath,
            chatRepository = chatRepository,
            stickerRepository = stickerRepository,
            sseManager = sseManager,
            onBack = leaveChat,
            onOpenUserProfile = { userOid -> UserProfileActivity.open(context, userOid) }
        )
    }
}
