/*
 * One activity hosts every settings page. Each launch reads a page name from its intent extra and
 * shows the matching Compose screen, so going to another page starts a new instance of this same
 * activity on top, rather than navigating inside one instance. Screens take their repositories
 * from the NextApplication instance. Their back callbacks call finish(), which returns to the
 * previous settings instance. The feedback shortcut blocks repeated taps with a flag, records a
 * diagnostics event and opens a chat once a session exists, while deleting the account logs out
 * first and then brings MainActivity forward, clearing the activities above it.
 */
package sg.weltevio.next.ui.screens

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.core.view.WindowCompat
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import sg.weltevio.next.MainActivity
import sg.weltevio.next.NextApplication
import sg.weltevio.next.data.model.MembershipEntrySource
import sg.weltevio.next.ui.theme.NextApkTheme

class SettingsPageActivity : ComponentActivity() {
    companion object {
        private const val EXTRA_PAGE = "extra_settings_page"

        /**
         * The page travels as its enum name string, and the page property parses it back; callers
         * that pass no page land on ROOT.
         */
        fun open(context: Context, page: Page = Page.ROOT) {
            context.startActivity(
                Intent(context, SettingsPageActivity::class.java)
                    .putExtra(EXTRA_PAGE, page.name)
            )
        }
    }

    enum class Page {
        ROOT,
        THEME,
        FONT,
        FONT_SIZE,
        KEHUA_IMPORT,
        DIARY_TRASH,
        DIARY_AUDIENCE,
        DIARY_EXPORT,
        ABOUT,
        PRIVACY,
        PUSH,
        BLOCKS,
        ACCOUNT,
        CHANGE_PHONE,
        YOUTH,
        DELETE_ACCOUNT,
    }

    /**
     * Matching is exact and case sensitive. For example, "THEME" gives Page.THEME, but "theme" or
     * a missing extra gives null.
     */
    private val page: Page?
        get() = intent.getStringExtra(EXTRA_PAGE)?.let { name ->
            Page.entries.firstOrNull { it.name == name }
        }

    private var isOpeningFeedbackAssistant = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Passing false lets the Compose content draw behind the system bars instead of being
        // inset by the window.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        val target = page
        // Without a valid page there is nothing to render, so the activity closes before any
        // content is set.
        if (target == null) {
            finish()
            return
        }
        // This cast throws ClassCastException if the application class is not NextApplication.
        val app = application as NextApplication
        setContent {
            NextApkTheme {
                Surface(
                    modifier = Modifier.fillMaxSize(),
                    color = MaterialTheme.colorScheme.background,
                ) {
                    // Each Page value has its own branch here, so adding an enum value means
                    // adding a branch for it.
                    when (target) {
                        Page.ROOT -> SettingsScreen(
                            authRepository = app.authRepository,
                            onNavigateBack = { finish() },
                            onNavigateToThemeColors = { open(Page.THEME) },
                            onNavigateToFonts = { open(Page.FONT) },
                            onNavigateToPrivacySettings = { open(Page.PRIVACY) },
                            onNavigateToAccountSecurity = { open(Page.ACCOUNT) },
                            onNavigateToPushSettings = { open(Page.PUSH) },
                            onNavigateToYouthMode = { open(Page.YOUTH) },
                            onNavigateToKehuaImport = { open(Page.KEHUA_IMPORT) },
                            onNavigateToDiaryTrash = { open(Page.DIARY_TRASH) },
                            onNavigateToFeedback = { openFeedbackAssistant(app) },
                            onNavigateToAbout = { open(Page.ABOUT) },
                        )
                        Page.THEME -> ThemeColorSettingsScreen(app.authRepository) { finish() }
                        Page.FONT -> FontSettingsScreen(
                            app.authRepository,
                            onNavigateBack = { finish() },
                            onNavigateToFontScale = { open(Page.FONT_SIZE) },
                        )
                        Page.FONT_SIZE -> FontScaleSettingsScreen { finish() }
                        Page.KEHUA_IMPORT -> KehuaImportScreen { finish() }
                        Page.DIARY_TRASH -> {
                            // Seeding with the cached user lets the first frame show the right
                            // isPro state before the flow emits.
                            val currentUser = app.authRepository.currentUser.collectAsState(
                                initial = app.authRepository.getCachedCurrentUser(),
                            )
                            DiaryTrashScreen(
                                repository = app.diaryRepository,
                                isPro = currentUser.value?.isPro == true,
                                onUpgradePro = { ProActivity.open(this, MembershipEntrySource.DIARY_TRASH) },
                                onRestored = {
                                    lifecycleScope.launch {
                                        // forceRefresh = true refetches the user, so a finished upgrade
                                        // can update isPro through currentUser.
                                        app.authRepository.userInfo(forceRefresh = true)
                                    }
                                },
                                onNavigateBack = { finish() },
                            )
                        }
                        Page.DIARY_AUDIENCE -> DiaryAudienceSettingsScreen { finish() }
                        Page.DIARY_EXPORT -> DiaryExportSettingsScreen { finish() }
                        Page.ABOUT -> AboutScreen { finish() }
                        Page.PRIVACY -> PrivacySettingsScreen(
                            app.authRepository,
                            onBack = { finish() },
                            onOpenBlocks = { open(Page.BLOCKS) },
                        )
                        Page.PUSH -> PushSettingsScreen(app.pushRepository) { finish() }
                        Page.BLOCKS -> BlockListScreen(app.chatRepository) { finish() }
                        Page.ACCOUNT -> AccountSecurityScreen(
                            onOpenChangePhone = { open(Page.CHANGE_PHONE) },
                            onOpenDeleteAccount = { open(Page.DELETE_ACCOUNT) },
                            onBack = { finish() },
                        )
                        Page.CHANGE_PHONE ->
                            ChangePhoneScreen(app.authRepository, onBack = { finish() }, onDone = { finish() })
                        Page.YOUTH -> YouthModeScreen(app.authRepository) { finish() }
                        Page.DELETE_ACCOUNT -> DeleteAccountScreen(
                            authRepository = app.authRepository,
                            onLogout = {
                                lifecycleScope.launch {
                                    // The logout call suspends inside the coroutine, so navigation
                                    // only happens after logout returns.
                                    app.authRepository.logout()
                                    returnToMainAndClearSettingsStack()
                                }
                            },
                            onBack = { finish() },
                        )
                    }
                }
            }
        }
    }

    /**
     * This forwards to the companion's open, using this activity as the context, so each new page
     * stacks above the current one.
     */
    private fun open(target: Page) {
        open(this, target)
    }

    private fun openFeedbackAssistant(app: NextApplication) {
        // While a session request is in flight, further taps return at once; this keeps a double
        // tap from opening two chats.
        if (isOpeningFeedbackAssistant) return
        isOpeningFeedbackAssistant = true
        app.feedbackDiagnosticsStore.record(
            category = "action",
            name = "open_feedback_assistant",
            metadata = mapOf("screen" to "settings"),
        )
        lifecycleScope.launch {
            // openSession yields a Result, which is handled below with onSuccess and onFailure.
            val result = app.productFeedbackRepository.openSession(
                screen = "settings_feedback_launcher",
            )
            // The flag is cleared before either outcome is handled, so a tap is accepted again
            // after both success and failure.
            isOpeningFeedbackAssistant = false
            result.onSuccess { session ->
                ChatDetailActivity.open(this@SettingsPageActivity, session.chat.oid)
            }
            // When the error carries no message, the toast shows a fixed fallback text instead.
            result.onFailure { error ->
                Toast.makeText(
                    this@SettingsPageActivity,
                    error.message ?: "暂时无法打开小客服",
                    Toast.LENGTH_LONG,
                ).show()
            }
        }
    }

    /**
     * With CLEAR_TOP and SINGLE_TOP together, an existing MainActivity in the task has every
     * activity above it finished, including the settings instances, and receives the intent
     * through onNewIntent rather than being recreated. If the task has no MainActivity, a new one
     * starts.
     */
    fun returnToMainAndClearSettingsStack() {
        val intent = Intent(this, MainActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        startActivity(intent)
    }
}
