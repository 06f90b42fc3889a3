/*
 * Runs the feedback-thread screens for one user in their own activity. It waits for the stored
 * session and checks it against the owner id passed in the intent, then shows either the thread
 * list or one thread's detail. FeedbackThreadsContent switches between the two through a saveable
 * selected ticket id, and closing a detail clears that id and refreshes the list only when the
 * detail reports updates. The detail reloads on matching server events while the screen is
 * started, and it asks for image permission only after a dialog explains the purpose. View models
 * are keyed by user and ticket, so each pair gets its own instance.
 */
package sg.weltevio.next.ui.screens

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import sg.weltevio.next.NextApplication
import sg.weltevio.next.data.local.FeedbackThreadDraftStore
import sg.weltevio.next.data.local.UserSession
import sg.weltevio.next.data.repository.FeedbackThreadRepository
import sg.weltevio.next.domain.model.LocalMedia
import sg.weltevio.next.ui.components.ImagePickerActivity
import sg.weltevio.next.ui.components.PermissionPurposeDialog
import sg.weltevio.next.ui.theme.NextApkTheme
import sg.weltevio.next.ui.viewmodel.FeedbackThreadDetailViewModel
import sg.weltevio.next.ui.viewmodel.FeedbackThreadDetailViewModelFactory
import sg.weltevio.next.ui.viewmodel.FeedbackThreadsViewModel
import sg.weltevio.next.ui.viewmodel.FeedbackThreadsViewModelFactory

/**
 * Shows the feedback threads of one signed-in user and closes as soon as the session no longer matches.
 */
class FeedbackThreadsActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing or blank owner extra ends the activity before any UI is set, because every
        // later session check compares against this id.
        val ownerOid = intent.getStringExtra(EXTRA_OWNER)?.takeIf { it.isNotBlank() }
        if (ownerOid == null) {
            finish()
            return
        }
        // A blank ticket extra counts as none, so the list opens first.
        val initialTicketOid = intent.getStringExtra(EXTRA_TICKET)?.takeIf { it.isNotBlank() }
        // Lets the content draw behind the system bars.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        val app = application as NextApplication
        setContent {
            NextApkTheme {
                // Stays null until the effect below has validated the stored session, and while it
                // is null only an empty background is drawn.
                var session by remember { mutableStateOf<UserSession?>(null) }
                LaunchedEffect(Unit) {
                    // first() reads the stored session once; no session or a different user ends
                    // the activity without ever composing the content.
                    val initial = app.userStore.session.first()
                    if (initial == null || initial.userOid != ownerOid) {
                        finish()
                        return@LaunchedEffect
                    }
                    // The session is set only after the owner check, so the content never composes
                    // for the wrong user.
                    session = initial
                    // Any later change of the session closes the screen.
                    app.userStore.session.collect { next ->
                        if (next != initial) finish()
                    }
                }
                val user = session
                if (user == null) {
                    Box(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background))
                } else {
                    FeedbackThreadsContent(
                        application = app,
                        session = user,
                        requestedTicketOid = initialTicketOid,
                        onDone = { finish() },
                    )
                }
            }
        }
    }

    companion object {
        /**
         * Both keys are private, so open() is the only way for other code to fill them.
         */
        private const val EXTRA_OWNER = "feedback_threads_owner"
        private const val EXTRA_TICKET = "feedback_threads_ticket"

        /**
         * With the default null ticket, the extra holds null, getStringExtra returns null, and the
         * list screen opens.
         */
        fun open(
            context: Context,
            ownerOid: String,
            ticketOid: String? = null,
        ) {
            context.startActivity(
                Intent(context, FeedbackThreadsActivity::class.java)
                    .putExtra(EXTRA_OWNER, ownerOid)
                    .putExtra(EXTRA_TICKET, ticketOid),
            )
        }
    }
}

@Composable
internal fun FeedbackThreadsContent(
    application: NextApplication,
    session: UserSession,
    requestedTicketOid: String?,
    onDone: () -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Keyed on the application, so the repository and the draft store are created once and survive
    // recompositions.
    val repository = remember(application) { FeedbackThreadRepository.get(application) }
    val draftStore = remember(application) { FeedbackThreadDraftStore(application) }
    // The key includes the user id, so two users never share one list view model in the same
    // store.
    val listViewModel: FeedbackThreadsViewModel = viewModel(
        key = "feedback-threads-${session.userOid}",
        factory = FeedbackThreadsViewModelFactory(repository, session)
    )
    val state by listViewModel.state.collectAsState()
    // rememberSaveable keeps the open ticket across activity recreation; null means the list is
    // shown.
    var selectedTicketOid by rememberSaveable { mutableStateOf(requestedTicketOid) }
    // Guards against repeated taps starting several history requests; it is reset once the request
    // succeeds or fails.
    var openingHistory by remember { mutableStateOf(false) }
    val ticketOid = selectedTicketOid
    if (ticketOid == null) {
        FeedbackThreadsScreen(
            state = state,
            model = listViewModel,
            openingHistory = openingHistory,
            onOpenTicket = { selectedTicketOid = it },
            onOpenHistory = {
                if (!openingHistory) {
                    openingHistory = true
                    scope.launch {
                        // On success, the web view opens only if the session still matches, so a
                        // sign-out or user change during the request opens nothing.
                        application.productFeedbackRepository.openNextStep(true)
                            .onSuccess { nextStep ->
                                if (repository.isCurrent(session)) {
                                    context.startActivity(
                                        WebViewActivity.nextStepIntent(
                                            context,
                                            nextStep,
                                            session.userOid,
                                            "反馈记录"
                                        )
                                    )
                                }
                            }
                            .onFailure {
                                Toast.makeText(
                                    context,
                                    "反馈记录暂时无法打开，请稍后重试。",
                                    Toast.LENGTH_SHORT
                                ).show()
                            }
                        // Runs after either result, so the history entry can be tapped again.
                        openingHistory = false
                    }
                }
            },
            onDismiss = onDone
        )
    } else {
        // key(ticketOid) gives each ticket a fresh composition, so remembered dialogs, launchers
        // and effects do not carry over from the previous ticket.
        key(ticketOid) {
            // onClose clears the selection to return to the list and refreshes the list only when
            // the detail reports changes.
            FeedbackThreadDetailContent(
                application = application,
                session = session,
                ticketOid = ticketOid,
                repository = repository,
                draftStore = draftStore,
                onClose = { changed ->
                    selectedTicketOid = null
                    if (changed) listViewModel.refresh()
                }
            )
        }
    }
}

@Composable
private fun FeedbackThreadDetailContent(
    application: NextApplication,
    session: UserSession,
    ticketOid: String,
    repository: FeedbackThreadRepository,
    draftStore: FeedbackThreadDraftStore,
    onClose: (Boolean) -> Unit
) {
    val context = LocalContext.current
    // Keyed by user and ticket, so reopening the same ticket reuses its view model while a
    // different ticket gets a new one.
    val viewModel: FeedbackThreadDetailViewModel = viewModel(
        key = "feedback-thread-${session.userOid}-$ticketOid",
        factory = FeedbackThreadDetailViewModelFactory(
            app = application,
            repository = repository,
            productFeedbackRepository = application.productFeedbackRepository,
            draftStore = draftStore,
            owner = session,
            ticketOid = ticketOid
        )
    )
    val detail by viewModel.state.collectAsState()
    val lifecycleOwner = LocalLifecycleOwner.current
    // Back closes the detail rather than the activity; updates > 0 tells the list to refresh.
    BackHandler(onBack = { onClose(detail.updates > 0) })
    // Loads the detail once when the detail first composes.
    LaunchedEffect(Unit) { viewModel.load() }
    // Restarts when the chat id changes; until the ticket has loaded with a chat id, no events are
    // collected.
    LaunchedEffect(detail.ticket?.chatOid) {
        val targetChatOid = detail.ticket?.chatOid ?: return@LaunchedEffect
        // 收到本会话的新消息或撤回事件时，在前台重新加载详情。
        application.sseManager.events.collect { event ->
            if (!lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) return@collect
            // Only new-message and revoke events can change the thread; all other types are
            // ignored.
            if (event.eventType != "new_msg" && event.eventType != "msg_revoked") return@collect
            // A missing or JSON-null chat_oid gives null, which never equals the non-null target,
            // so such events cause no reload.
            val eventChatOid = event.data.get("chat_oid")?.takeUnless { it.isJsonNull }?.asString
            if (eventChatOid == targetChatOid) viewModel.load()
        }
    }

    var showPermissionDialog by remember { mutableStateOf(false) }
    // A cancelled picker is ignored; otherwise only the first returned LocalMedia is used, which
    // matches the one-image limit set in openPhotoPicker.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode != Activity.RESULT_OK) return@rememberLauncherForActivityResult
        val media = result.data?.getParcelableArrayListExtra<LocalMedia>(
            "extra_result_media"
        )?.firstOrNull()
        media?.uri?.let(viewModel::attachImage)
    }
    // A granted permission opens the picker right away; a denial only shows a toast.
    val requestPermission = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { isGranted ->
        if (isGranted) {
            openPhotoPicker(context, openPicker = { launcher.launch(it) })
        } else {
            Toast.makeText(context, "需要存储权限才能选择图片", Toast.LENGTH_SHORT).show()
        }
    }
    // The purpose dialog comes before the system prompt; confirming asks for READ_MEDIA_IMAGES on
    // API 33 and later, and READ_EXTERNAL_STORAGE below that.
    if (showPermissionDialog) {
        PermissionPurposeDialog(
            purpose = "用于从你的设备相册中选择一张问题截图。我们只会处理你主动选择的图片，并在本机生成缩略图和预览图后附到这条反馈中。",
            onConfirm = {
                showPermissionDialog = false
                requestPermission.launch(
                    if (Build.VERSION.SDK_INT >= 33) Manifest.permission.READ_MEDIA_IMAGES
                    else Manifest.permission.READ_EXTERNAL_STORAGE
                )
            },
            onDismiss = { showPermissionDialog = false }
        )
    }
    // Back here follows the same rule as the system back handler, so both paths report changes the
    // same way.
    FeedbackThreadDetailScreen(
        state = detail,
        model = viewModel,
        ownerOid = session.userOid,
        onBack = { onClose(detail.updates > 0) },
        onPickImage = {
            val permission = if (Build.VERSION.SDK_INT >= 33) Manifest.permission.READ_MEDIA_IMAGES else Manifest.permission.READ_EXTERNAL_STORAGE
            if (ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED) {
                // 单选一张图片，不显示原图开关。
                openPhotoPicker(context, openPicker = { launcher.launch(it) })
            } else {
                // Without the permission, the dialog is shown first instead of the system request.
                showPermissionDialog = true
            }
        }
    )
}

/**
 * Builds the picker intent with a one-image limit and the original-image option hidden, and hands
 * it to the caller's launcher, so the result returns through that launcher.
 */
private fun openPhotoPicker(context: android.content.Context, openPicker: (Intent) -> Unit) {
    openPicker(Intent(context, ImagePickerActivity::class.java)
        .putExtra("extra_max_select", 1)
        .putExtra("extra_show_original_option", false)
        .putExtra("extra_is_pro", true)
        .putExtra("extra_multi_select_requires_pro", false))
}
