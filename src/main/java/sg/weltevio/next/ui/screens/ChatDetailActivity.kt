/*
 * Shows one chat full screen, but only while the signed-in account is the one the chat was opened
 * for. The companion's open builds the intent with the chat id, an optional target message, a
 * read-only flag, the transition choice and the cached user's oid as launch owner. onCreate reads
 * those extras and starts a coroutine that checks the owner against the user store's two identity
 * flows. Two state flows carry the resolved owner and a validated flag into the composition, which
 * draws the chat only when both agree with the live user. Either back path reports the exit to the
 * interstitial controller before finishing.
 */
package sg.weltevio.next.ui.screens

import android.app.Activity
import android.app.ActivityOptions
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.addCallback
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.core.view.WindowCompat
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import sg.weltevio.next.NextApplication
import sg.weltevio.next.ads.ChatExitInterstitialAdGate
import sg.weltevio.next.ads.PangleChatExitInterstitialAdController
import sg.weltevio.next.ui.theme.NextApkTheme

class ChatDetailActivity : ComponentActivity() {

    /**
     * Read from the intent on each access; the false default means entry and exit animations are
     * both suppressed.
     */
    private val useDefaultActivityTransition: Boolean
        get() = intent.getBooleanExtra(EXTRA_USE_DEFAULT_ACTIVITY_TRANSITION, false)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        WindowCompat.setDecorFitsSystemWindows(window, false)

        val chatOid = intent.getStringExtra(EXTRA_CHAT_OID)
        // A missing or blank chat id ends the activity before any ad preload, back callback or
        // identity check is set up.
        if (chatOid.isNullOrBlank()) {
            finish()
            return
        }
        val nextApplication = application as NextApplication
        // The chat-exit interstitial is preloaded on open and tried when the chat is left, by its
        // back button or the system's.
        val isPro = nextApplication.userStore.shouldSuppressAdsForMembership()
        if (ChatExitInterstitialAdGate.shouldPreload(isPro)) PangleChatExitInterstitialAdController.preload(this, isPro)
        // Shared by the system back callback and the screen's onBack, so both paths report the
        // exit. Membership is read again here rather than reusing isPro, because it can change
        // while the chat is open.
        val leaveChat = {
            PangleChatExitInterstitialAdController.onChatExited(nextApplication.userStore.shouldSuppressAdsForMembership())
            finish()
        }
        onBackPressedDispatcher.addCallback(this) { leaveChat() }
        val cachedUser = nextApplication.authRepository.getCachedCurrentUser()
        // The owner comes from the launch extra when it is non-blank, otherwise from the cached
        // user's oid, and is null when neither exists.
        val expectedOwnerOid = intent.getStringExtra(EXTRA_LAUNCH_OWNER_OID)
            ?.takeIf { it.isNotBlank() }
            ?: cachedUser?.oid
        val expectedOwnerState = MutableStateFlow(expectedOwnerOid)
        // Starts true only when the owner equals the cached user, so the chat can draw before the
        // coroutine confirms it. For example, an extra of "a" with cached "a" gives true, while
        // "a" with cached "b" gives false and nothing is drawn.
        val ownerValidatedState = MutableStateFlow(
            !expectedOwnerOid.isNullOrBlank() && expectedOwnerOid == cachedUser?.oid
        )
        // Close the screen unless the stored account matches the owner it was opened for,
        // and again as soon as the account changes.
        lifecycleScope.launch {
            val accountIdentity = combine(
                nextApplication.userStore.userOid,
                nextApplication.userStore.user
            ) { userOid, user ->
                userOid to user?.oid
            }
            val (initialUserOid, initialStoredUserOid) = accountIdentity.first()
            // When no owner was known at creation, the first userOid the store emits becomes the
            // owner.
            val expectedOwnerOid = expectedOwnerState.value ?: initialUserOid
            // All three checks must pass: the owner is non-blank, and both the store's userOid and
            // the stored user's oid equal it.
            if (
                expectedOwnerOid.isNullOrBlank() ||
                initialUserOid != expectedOwnerOid ||
                initialStoredUserOid != expectedOwnerOid
            ) {
                // Clearing the flag before finishing keeps the composition from showing the chat
                // while the activity closes.
                ownerValidatedState.value = false
                finish()
                return@launch
            }
            // Publishing the resolved owner lets the composition compare against it even when it
            // was null at creation.
            expectedOwnerState.value = expectedOwnerOid
            ownerValidatedState.value = true
            // Suspends until either identity differs from the owner, then hides the chat and
            // finishes. The lifecycle scope cancels this wait when the activity is destroyed.
            accountIdentity.first { (userOid, storedUserOid) ->
                userOid != expectedOwnerOid || storedUserOid != expectedOwnerOid
            }
            ownerValidatedState.value = false
            finish()
        }

        setContent {
            NextApkTheme {
                Surface(
                    modifier = Modifier.fillMaxSize(),
                    color = MaterialTheme.colorScheme.background
                ) {
                    // Starts from the cached user, so the first frame has a user without waiting
                    // for the flow.
                    val user by nextApplication.authRepository.currentUser.collectAsState(
                        initial = nextApplication.authRepository.getCachedCurrentUser()
                    )
                    val expectedOwner by expectedOwnerState.collectAsState()
                    val ownerValidated by ownerValidatedState.collectAsState()
                    val currentUserOid = user?.oid.orEmpty()
                    // Needs both the coroutine's validation and the live user oid matching the
                    // owner, so a later account switch hides the chat even before finish runs.
                    if (ownerValidated && currentUserOid == expectedOwner) {
                        ChatDetailScreen(
                            chatOid = chatOid,
                            currentUserOid = currentUserOid,
                            currentAvatarPath = user?.avatarPath,
                            chatRepository = nextApplication.chatRepository,
                            stickerRepository = nextApplication.stickerRepository,
                            sseManager = nextApplication.sseManager,
                            onBack = leaveChat,
                            onOpenUserProfile = { userOid -> UserProfileActivity.open(this, userOid) },
                            initialTargetMessageOid = intent.getStringExtra(EXTRA_TARGET_MESSAGE_OID),
                            readOnly = intent.getBooleanExtra(EXTRA_READ_ONLY, false)
                        )
                    }
                }
            }
        }
        // Unless the default transition was requested, the entry animation is replaced with none.
        if (!useDefaultActivityTransition) {
            overridePendingTransition(0, 0)
        }
    }

    /**
     * Overridden so every finish, whether from back or an owner mismatch, follows the same
     * transition rule as entry.
     */
    override fun finish() {
        super.finish()
        if (!useDefaultActivityTransition) {
            overridePendingTransition(0, 0)
        }
    }

    companion object {
        private const val EXTRA_CHAT_OID = "extra_chat_oid"
        private const val EXTRA_TARGET_MESSAGE_OID = "extra_target_message_oid"
        private const val EXTRA_USE_DEFAULT_ACTIVITY_TRANSITION = "extra_use_default_activity_transition"
        private const val EXTRA_LAUNCH_OWNER_OID = "extra_launch_owner_oid"
        private const val EXTRA_READ_ONLY = "extra_read_only"

        fun open(
            context: Context,
            chatOid: String,
            useDefaultActivityTransition: Boolean = false,
            targetMessageOid: String? = null,
            readOnly: Boolean = false
        ) {
            // Captured at launch time; if the application is not NextApplication or has no cached
            // user, the extra is omitted and onCreate falls back to its own cached user.
            val launchOwnerOid = (context.applicationContext as? NextApplication)
                ?.authRepository
                ?.getCachedCurrentUser()
                ?.oid
            val intent = Intent(context, ChatDetailActivity::class.java)
                .putExtra(EXTRA_CHAT_OID, chatOid)
                .putExtra(EXTRA_TARGET_MESSAGE_OID, targetMessageOid)
                .putExtra(EXTRA_READ_ONLY, readOnly)
                .putExtra(
                    EXTRA_USE_DEFAULT_ACTIVITY_TRANSITION,
                    useDefaultActivityTransition
                )
            if (!launchOwnerOid.isNullOrBlank()) {
                intent.putExtra(EXTRA_LAUNCH_OWNER_OID, launchOwnerOid)
            }
            if (useDefaultActivityTransition) {
                context.startActivity(intent)
                return
            }
            // Zero-animation options, plus the override on a calling Activity, keep both sides of
            // the switch from animating.
            val options = ActivityOptions.makeCustomAnimation(context, 0, 0).toBundle()
            context.startActivity(intent, options)
            if (context is Activity) {
                context.overridePendingTransition(0, 0)
            }
        }
    }
}
