package sg.weltevio.next.ui.screens

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.graphics.toArgb
import androidx.core.view.WindowCompat
import sg.weltevio.next.NextApplication
import sg.weltevio.next.ui.theme.NextApkTheme

class CloudDiaryDraftsActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Both bars take the screen background colour.
        window.statusBarColor = CloudDraftBackground.toArgb()
        window.navigationBarColor = CloudDraftBackground.toArgb()
        // From Q on, the system may draw a contrast scrim over the navigation bar; turning it off
        // keeps the colour as set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            window.isNavigationBarContrastEnforced = false
        }
        WindowCompat.getInsetsController(window, window.decorView).apply {
            // Light appearance draws dark bar icons, which relies on a light background.
            isAppearanceLightStatusBars = true
            isAppearanceLightNavigationBars = true
        }
        val app = application as NextApplication
        val initialCurrentOid = intent.getStringExtra(EXTRA_CURRENT_DRAFT_OID)
        setContent {
            NextApkTheme {
                // The cached user serves until the flow emits, so the first frame already has a
                // user.
                val currentUser by app.authRepository.currentUser.collectAsState(
                    initial = app.authRepository.getCachedCurrentUser()
                )
                CloudDiaryDraftsRoute(
                    coordinator = app.diaryDraftSyncCoordinator,
                    userOid = currentUser?.oid,
                    currentDraftOid = initialCurrentOid,
                    isPro = currentUser?.isPro() == true,
                    onContinueDraft = { draftOid -> finishWithResult(ACTION_CONTINUE, draftOid, false) },
                    onStartNew = { finishWithResult(ACTION_NEW, null, false) },
                    onClose = { currentDeleted -> finishWithResult(null, null, currentDeleted) }
                )
            }
        }
    }

    private fun finishWithResult(action: String?, draftOid: String?, currentDeleted: Boolean) {
        // The result is always OK, even on close; callers tell actions apart by whether the action
        // extra is present.
        setResult(
            Activity.RESULT_OK,
            Intent().apply {
                action?.let { putExtra(EXTRA_RESULT_ACTION, it) }
                draftOid?.let { putExtra(EXTRA_RESULT_DRAFT_OID, it) }
                // The deleted flag is always written, so readers can rely on it.
                putExtra(EXTRA_CURRENT_DRAFT_DELETED, currentDeleted)
            }
        )
        finish()
    }

    companion object {
        const val EXTRA_CURRENT_DRAFT_OID = "current_draft_oid"
        const val EXTRA_RESULT_ACTION = "cloud_draft_result_action"
        const val EXTRA_RESULT_DRAFT_OID = "cloud_draft_result_oid"
        const val EXTRA_CURRENT_DRAFT_DELETED = "current_draft_deleted"
        const val ACTION_CONTINUE = "continue"
        const val ACTION_NEW = "new"

        fun createIntent(context: Context, currentDraftOid: String?): Intent =
            Intent(context, CloudDiaryDraftsActivity::class.java).apply {
                putExtra(EXTRA_CURRENT_DRAFT_OID, currentDraftOid)
            }
    }
}
