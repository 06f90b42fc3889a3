/*
 * Shows one diary as its own activity. open() packs a diary id and an optional comment id into
 * extras and starts the activity with transitions suppressed. onCreate reads the extras back and
 * ends at once when the diary id is unusable. Otherwise it hands DiaryDetailScreen the
 * repositories held by NextApplication and callbacks for profile navigation and going back.
 */
package sg.weltevio.next.ui.screens

import android.app.Activity
import android.app.ActivityOptions
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.ui.Modifier
import androidx.core.view.WindowCompat
import sg.weltevio.next.NextApplication
import sg.weltevio.next.ui.theme.NextApkTheme

class DiaryDetailActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Content draws behind the system bars, so DiaryDetailScreen has to handle insets itself.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        val diaryOid = intent.getStringExtra(EXTRA_DIARY_OID)
        val commentOid = intent.getStringExtra(EXTRA_COMMENT_OID)
        // An empty or whitespace-only id ends the activity before any content is set, so the
        // screen only gets a non-blank id.
        if (diaryOid.isNullOrBlank()) {
            finish()
            return
        }
        // The cast throws ClassCastException unless the manifest's application class is
        // NextApplication.
        val app = application as NextApplication
        setContent {
            NextApkTheme {
                Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
                    DiaryDetailScreen(
                        diaryOid = diaryOid,
                        commentOid = commentOid,
                        diaryRepository = app.diaryRepository,
                        authRepository = app.authRepository,
                        chatRepository = app.chatRepository,
                        onNavigateToUserProfile = { userOid -> UserProfileActivity.open(this@DiaryDetailActivity, userOid) },
                        onNavigateBack = { finish() }
                    )
                }
            }
        }
        // This clears the enter transition, matching the zero animations requested in open().
        overridePendingTransition(0, 0)
    }

    override fun finish() {
        super.finish()
        // This runs after super.finish() so that the exit transition is also suppressed, including
        // for onNavigateBack.
        overridePendingTransition(0, 0)
    }

    companion object {
        private const val EXTRA_DIARY_OID = "extra_diary_oid"
        private const val EXTRA_COMMENT_OID = "extra_comment_oid"

        fun open(context: Context, diaryOid: String, commentOid: String? = null) {
            val intent = Intent(context, DiaryDetailActivity::class.java)
                .putExtra(EXTRA_DIARY_OID, diaryOid)
                .putExtra(EXTRA_COMMENT_OID, commentOid)
            context.startActivity(
                intent,
                ActivityOptions.makeCustomAnimation(context, 0, 0).toBundle()
            )
            (context as? Activity)?.overridePendingTransition(0, 0)
        }
    }
}
