/*
 * Hosts the free Pro reward screen. It builds FreeProViewModel through its factory, renders
 * FreeProScreen from the view model's UI state, and refreshes that state on every resume. Reward
 * history lives in this activity as Compose state, loaded from the auth repository in a lifecycle
 * coroutine that a reload or a clear cancels first. A separate collector watches the stored
 * account id and finishes the activity when the id goes blank or switches to another account. The
 * invite and close actions do nothing while the view model reports busy.
 */
package sg.weltevio.next.ui.screens

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.core.view.WindowCompat
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException
import sg.weltevio.next.NextApplication
import sg.weltevio.next.ui.theme.NextApkTheme
import sg.weltevio.next.ui.viewmodel.FreeProViewModel
import sg.weltevio.next.ui.viewmodel.FreeProViewModelFactory

class FreeProActivity : ComponentActivity() {
    private lateinit var viewModel: FreeProViewModel
    /**
     * Null means the history is not shown. FreeProScreen reads this value, and each assignment
     * triggers recomposition.
     */
    private var rewardHistory by mutableStateOf<FreeProRewardHistoryState?>(null)
    /**
     * Keeps the running load so that a new load or a clear can cancel it, which leaves at most one
     * load writing the state.
     */
    private var rewardHistoryJob: Job? = null

    private fun loadRewardHistory() {
        val app = application as NextApplication
        // Cancelling before the state reset stops a late result from an earlier load from
        // overwriting the new loading state.
        rewardHistoryJob?.cancel()
        rewardHistory = FreeProRewardHistoryState(isLoading = true)
        rewardHistoryJob = lifecycleScope.launch {
            // On success, only orders whose type is in freeProRewardOrderTypes and whose status is
            // exactly "SUCCESS" are kept, sorted newest createdAt first.
            app.authRepository.listProOrders()
                .onSuccess { response ->
                    val orders = response.orders
                        .filter { it.orderType in freeProRewardOrderTypes && it.status == "SUCCESS" }
                        .sortedByDescending { it.createdAt }
                    // Only update while the history is still shown.
                    if (rewardHistory != null) {
                        rewardHistory = FreeProRewardHistoryState(isLoading = false, orders = orders)
                    }
                }
                .onFailure { error ->
                    if (error is CancellationException) {
                        // Rethrowing lets a job cancelled by a clear or reload end quietly instead
                        // of showing the error message.
                        throw error
                    }
                    // As on success, an error that arrives after the history was cleared is
                    // dropped.
                    if (rewardHistory != null) {
                        rewardHistory = FreeProRewardHistoryState(isLoading = false, errorMessage = "领取记录加载失败，请稍后重试。")
                    }
                }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        WindowCompat.setDecorFitsSystemWindows(window, false)

        val app = application as NextApplication
        viewModel = ViewModelProvider(
            this,
            FreeProViewModelFactory(
                appContext = applicationContext,
                userStore = app.userStore,
            ),
        )[FreeProViewModel::class.java]

        // Close the screen once the user logs out or another account signs in.
        lifecycleScope.launch {
            // The first non-blank id becomes the tracked account. A sequence "a" then "b" finishes
            // the screen, as does "a" then null. A null or blank first value finishes it at once.
            var currentAccountOid: String? = null
            app.userStore.userOid
                .distinctUntilChanged()
                .collect { accountOid ->
                    if (!accountOid.isNullOrBlank() &&
                        (currentAccountOid == null || currentAccountOid == accountOid)
                    ) {
                        currentAccountOid = accountOid
                    } else {
                        finish()
                    }
                }
        }

        setContent {
            NextApkTheme {
                val state by viewModel.uiState.collectAsState()
                val onRefresh = remember(viewModel) { viewModel::refresh }
                // Keyed on the activity so that watchVideo receives this activity instance.
                val onWatchVideo = remember(this) { { viewModel.watchVideo(this) } }
                val onClaimReward = remember(viewModel) { viewModel::claimReward }
                val onInvite = remember(this) {
                    {
                        // Reads the current state value rather than the collected snapshot, so the
                        // busy check reflects the latest state at tap time.
                        if (!viewModel.uiState.value.isBusy) {
                            InvitationActivity.open(this)
                        }
                    }
                }
                val onClose = remember(this) {
                    {
                        if (!viewModel.uiState.value.isBusy) {
                            finish()
                        }
                    }
                }
                // Load and reload share one method, which cancels any load in flight before
                // starting a new one.
                val onLoadRewardHistory = remember(this) { ::loadRewardHistory }
                val onReloadRewardHistory = remember(this) { ::loadRewardHistory }
                val onClearRewardHistory = remember(this) {
                    {
                        // Cancelling before nulling the state keeps a finishing load from showing
                        // the history again, and the null checks in loadRewardHistory back this
                        // up.
                        rewardHistoryJob?.cancel()
                        rewardHistory = null
                    }
                }
                val onDismissCelebration = remember(viewModel) { viewModel::dismissCelebration }
                FreeProScreen(
                    state = state,
                    onRefresh = onRefresh,
                    onWatchVideo = onWatchVideo,
                    onClaimReward = onClaimReward,
                    onInvite = onInvite,
                    onClose = onClose,
                    rewardHistory = rewardHistory,
                    onLoadRewardHistory = onLoadRewardHistory,
                    onReloadRewardHistory = onReloadRewardHistory,
                    onClearRewardHistory = onClearRewardHistory,
                    onDismissCelebration = onDismissCelebration,
                )
            }
        }
    }

    override fun onResume() {
        super.onResume()
        if (::viewModel.isInitialized) {
            // Runs on every return to the foreground, including the first resume after onCreate.
            viewModel.refresh()
        }
    }

    companion object {
        fun open(context: Context) {
            context.startActivity(Intent(context, FreeProActivity::class.java).apply {
                if (context !is Activity) {
                    // Starting an activity from a non-Activity context such as the application
                    // requires FLAG_ACTIVITY_NEW_TASK. Without it, Android throws.
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
            })
        }
    }
}
