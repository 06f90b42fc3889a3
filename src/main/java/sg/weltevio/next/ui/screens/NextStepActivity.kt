/*
 * Shows a Compose screen for the next step in a chat and, once the user continues, returns the
 * launch details to the caller as an OK result. The activity is started with an owner, a chat, a
 * UUID request id and a session key as extras, and those same four extras are what it hands back.
 * The view model is created after the first frame, and a retry is offered if creation throws.
 * Before returning, it checks that the signed-in session still matches the launch. The companion
 * builds the launch intent and checks a returned result against the caller's expected values.
 */
package sg.weltevio.next.ui.screens

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.core.view.WindowCompat
import androidx.lifecycle.ViewModelProvider
import kotlinx.coroutines.flow.first
import java.util.UUID
import java.util.concurrent.CancellationException
import sg.weltevio.next.NextApplication
import sg.weltevio.next.data.repository.nextStepSessionKey
import sg.weltevio.next.ui.theme.NextApkTheme
import sg.weltevio.next.ui.viewmodel.NextStepViewModel
import sg.weltevio.next.ui.viewmodel.NextStepViewModelFactory

class NextStepActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Blank owner or chat strings count as missing; if any required extra is missing or
        // malformed, the activity finishes at once with no result.
        val ownerOid = intent.getStringExtra(EXTRA_OWNER)?.takeIf(String::isNotBlank)
        val chatOid = intent.getStringExtra(EXTRA_CHAT)?.takeIf(String::isNotBlank)
        // The request id must parse as a UUID, so a value such as "abc" is treated as absent.
        val betaRequestId = intent.getStringExtra(EXTRA_REQUEST)?.takeIf { raw ->
            runCatching { UUID.fromString(raw) }.isSuccess
        }
        // Only a null session key is rejected here; a blank key is accepted.
        val sessionKey = intent.getStringExtra(EXTRA_SESSION_KEY)
        if (ownerOid == null || chatOid == null || betaRequestId == null || sessionKey == null) {
            finish()
            return
        }
        WindowCompat.setDecorFitsSystemWindows(window, false)
        val application = application as NextApplication
        setContent {
            NextApkTheme {
                var viewModel by remember { mutableStateOf<NextStepViewModel?>(null) }
                var initializationFailed by remember { mutableStateOf(false) }
                // Incrementing this value changes the key of the effect below, which re-runs view
                // model creation; this is how retry works.
                var initializationAttempt by remember { mutableIntStateOf(0) }
                var sessionCheckInFlight by rememberSaveable { mutableStateOf(false) }
                LaunchedEffect(initializationAttempt) {
                    initializationFailed = false
                    // Waiting one frame lets the loading content appear before the view model is
                    // built.
                    withFrameNanos {}
                    try {
                        viewModel = ViewModelProvider(
                            owner = this@NextStepActivity,
                            factory = NextStepViewModelFactory(application.userStore, ownerOid),
                        )[NextStepViewModel::class.java]
                    } catch (error: Exception) {
                        // Cancellation is rethrown so that a cancelled effect stops instead of
                        // being shown as a failure.
                        if (error is CancellationException) throw error
                        initializationFailed = true
                    }
                }
                val activeViewModel = viewModel
                if (activeViewModel == null) {
                    NextStepOpeningContent(
                        message = if (initializationFailed) {
                            "暂时无法打开，请重试。"
                        } else {
                            "正在加载…"
                        },
                        onDismiss = { finish() },
                        onRetry = if (initializationFailed) {
                            { initializationAttempt += 1 }
                        } else {
                            // While loading is still in progress, no retry action is passed; retry
                            // is offered only after a failure.
                            null
                        },
                    )
                } else {
                    val state by activeViewModel.state.collectAsState()
                    // The effect is keyed on closed, so it runs again when closed flips; it shows
                    // any notice as a toast and then finishes.
                    LaunchedEffect(state.closed) {
                        if (state.closed) {
                            state.notice?.let {
                                Toast.makeText(this@NextStepActivity, it, Toast.LENGTH_SHORT).show()
                            }
                            finish()
                        }
                    }
                    // Only hand the request back if the signed-in session still matches the launch.
                    LaunchedEffect(sessionCheckInFlight) {
                        // The effect also runs when the flag returns to false, and in that case it
                        // does nothing.
                        if (!sessionCheckInFlight) return@LaunchedEffect
                        // Takes a single current value from the session flow, not a continuing
                        // subscription.
                        val session = application.userStore.session.first()
                        // All three conditions must hold: the view model allows returning, the
                        // session user is the launch owner, and the session key derived from the
                        // current session equals the key from the launch.
                        val matchesLaunch = activeViewModel.canReturnToOwner() &&
                            session?.userOid == ownerOid &&
                            nextStepSessionKey(session) == sessionKey
                        if (matchesLaunch) {
                            setResult(
                                Activity.RESULT_OK,
                                Intent()
                                    .putExtra(EXTRA_OWNER, ownerOid)
                                    .putExtra(EXTRA_CHAT, chatOid)
                                    .putExtra(EXTRA_REQUEST, betaRequestId)
                                    .putExtra(EXTRA_SESSION_KEY, sessionKey),
                            )
                            finish()
                        } else {
                            // Clearing the flag lets the screen leave its continuing state and
                            // allows the next tap to start a fresh check.
                            sessionCheckInFlight = false
                            Toast.makeText(
                                this@NextStepActivity,
                                "账号状态已变化，请重新进入小客服。",
                                Toast.LENGTH_SHORT,
                            ).show()
                        }
                    }
                    // Tapping continue only sets the flag, and the keyed effect above performs the
                    // session check; repeated taps during a check are ignored.
                    NextStepScreen(
                        state = state,
                        viewModel = activeViewModel,
                        onDismiss = { finish() },
                        onFinish = { finish() },
                        onContinueBeta = {
                            if (!sessionCheckInFlight) sessionCheckInFlight = true
                        },
                        continuingBeta = sessionCheckInFlight,
                    )
                }
            }
        }
    }

    companion object {
        const val BETA_PROMPT = "我要参与内测"
        private const val EXTRA_OWNER = "next_step_owner"
        private const val EXTRA_CHAT = "next_step_chat"
        private const val EXTRA_REQUEST = "next_step_beta_request"
        private const val EXTRA_SESSION_KEY = "next_step_session_key"

        /**
         * Builds the launch intent with the four extras that onCreate reads and validates.
         */
        fun intent(context: Context, ownerOid: String, chatOid: String, requestId: String, sessionKey: String) =
            Intent(context, NextStepActivity::class.java)
                .putExtra(EXTRA_OWNER, ownerOid)
                .putExtra(EXTRA_CHAT, chatOid)
                .putExtra(EXTRA_REQUEST, requestId)
                .putExtra(EXTRA_SESSION_KEY, sessionKey)

        /**
         * Returns the request id only if the result's owner and chat match the expected values and
         * the caller passes a non-null session key equal to the returned one; otherwise it returns
         * null.
         */
        fun betaRequestId(
            result: Intent?,
            expectedOwner: String,
            expectedChat: String,
            expectedSessionKey: String?,
        ): String? {
            val data = result?.takeIf {
                it.getStringExtra(EXTRA_OWNER) == expectedOwner &&
                    it.getStringExtra(EXTRA_CHAT) == expectedChat &&
                    expectedSessionKey != null &&
                    it.getStringExtra(EXTRA_SESSION_KEY) == expectedSessionKey
            }
                ?: return null
            // The request id is checked again as a UUID, so a non-UUID value gives null.
            return data.getStringExtra(EXTRA_REQUEST)?.takeIf {
                runCatching { UUID.fromString(it) }.isSuccess
            }
        }
    }
}
