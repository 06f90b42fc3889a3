/*
 * Hosts the home screen and connects each of its actions either to a destination in this
 * navigation graph or to a separate activity. On entry, and again each time privacy consent
 * changes, it checks whether to ask for the notification permission. Before launching that request
 * it records that the request was made. The social actions read the shared socialEnabled state at
 * the moment of the tap rather than when the screen is composed.
 */
package sg.weltevio.next.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.core.content.ContextCompat
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import kotlinx.coroutines.flow.first
import sg.weltevio.next.NextApplication
import sg.weltevio.next.data.local.PrivacyConsentStore
import sg.weltevio.next.data.repository.AuthRepository
import sg.weltevio.next.data.repository.ChatRepository
import sg.weltevio.next.data.repository.DiaryRepository
import sg.weltevio.next.data.repository.SSEManager
import sg.weltevio.next.data.repository.StickerRepository
import sg.weltevio.next.push.NotificationPermissionPromptStore
import sg.weltevio.next.push.shouldRequestNotificationPermission
import sg.weltevio.next.ui.screens.ChatSearchActivity
import sg.weltevio.next.ui.screens.FriendListActivity
import sg.weltevio.next.ui.screens.HomeScreen
import sg.weltevio.next.ui.screens.LitOnlyChatListActivity
import sg.weltevio.next.ui.screens.SettingsPageActivity
import sg.weltevio.next.ui.screens.UserProfileActivity

/**
 * socialEnabled is passed in as a State rather than a Boolean, so the click lambdas read its
 * current value each time they run. A change made after composition therefore still applies.
 */
internal class HomeRoute(
    private val authRepository: AuthRepository,
    private val diaryRepository: DiaryRepository,
    private val chatRepository: ChatRepository,
    private val stickerRepository: StickerRepository,
    private val sseManager: SSEManager,
    private val context: Context,
    private val socialEnabled: State<Boolean>,
    private val navController: NavHostController,
    private val openChatDetail: (String) -> Unit,
) {
    /**
     * The permission launcher is registered during composition with an empty result handler; the
     * effect below only launches it. Diary creation and diary detail go through navController
     * routes, while profile, friends, chat search, lit-only chats and settings open activities.
     */
    @Composable
    operator fun AnimatedContentScope.invoke(backStackEntry: NavBackStackEntry) {
        // Home asks for the notification permission once, after consent, while push is on for the
        // account.
        val notificationPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {}
        // This value keys the effect below, so the whole permission check runs again whenever
        // consent changes.
        val consented = PrivacyConsentStore.hasAccepted.value
        // When the key changes, Compose cancels any check still running and starts a fresh one.
        LaunchedEffect(consented) {
            // The permission name and the SDK level are both passed in, so the shared helper makes
            // the API-level decision.
            val permission = Manifest.permission.POST_NOTIFICATIONS
            // The push repository is reached by casting the application context, which relies on
            // the app's Application class being NextApplication.
            val pushRepository = (context.applicationContext as NextApplication).pushRepository
            // Push counts as enabled only if consent is given and the preferences fetch succeeds
            // with pushEnabled true. For example, consented=true with a failed fetch gives
            // getOrNull() null, so pushEnabled is false. isLoggedIn.first() suspends until the
            // first login value arrives.
            if (shouldRequestNotificationPermission(
                    sdkInt = Build.VERSION.SDK_INT,
                    pushEnabled = consented && pushRepository.getPreferences().getOrNull()?.pushEnabled == true,
                    privacyAccepted = consented,
                    isLoggedIn = authRepository.isLoggedIn.first(),
                    permissionGranted = ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED,
                    hasRequestedPermission = NotificationPermissionPromptStore.hasRequested(context),
                )
            ) {
                // Marking the request before launching means it is recorded even if the user
                // dismisses the dialog. The next run then sees hasRequestedPermission=true.
                NotificationPermissionPromptStore.markRequested(context)
                notificationPermission.launch(permission)
            }
        }
        // Social entries (friends, chats) do nothing while social features are disabled
        HomeScreen(
            authRepository = authRepository,
            diaryRepository = diaryRepository,
            chatRepository = chatRepository,
            stickerRepository = stickerRepository,
            sseManager = sseManager,
            onOpenUserProfile = { userOid -> UserProfileActivity.open(context, userOid) },
            onOpenAddFriend = { if (socialEnabled.value) FriendListActivity.open(context) },
            onCreateDiary = { navController.navigate("create_diary") },
            onOpenDiaryDetail = { diaryOid -> navController.navigate("diary_detail/$diaryOid") },
            onOpenDirectChat = { chatOid -> if (socialEnabled.value) openChatDetail(chatOid) },
            onOpenChatSearch = { if (socialEnabled.value) ChatSearchActivity.open(context) },
            onOpenLitOnlyChats = { if (socialEnabled.value) LitOnlyChatListActivity.open(context) },
            onOpenSettings = { SettingsPageActivity.open(context) },
            onOpenPrivacy = { SettingsPageActivity.open(context, SettingsPageActivity.Page.PRIVACY) },
        )
    }
}
