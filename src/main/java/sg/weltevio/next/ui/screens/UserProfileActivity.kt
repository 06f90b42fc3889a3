/*
 * Shows the profile of the user whose id arrives as an intent extra, and finishes at once when
 * that extra is missing or blank. Repositories come from the application object and go to the
 * composable along with navigation callbacks. Back finishes, a profile tap starts another instance
 * of this activity, and a diary tap opens the diary detail screen.
 */
package sg.weltevio.next.ui.screens

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.ui.Modifier
import androidx.core.view.WindowCompat
import sg.weltevio.next.NextApplication
import sg.weltevio.next.ui.theme.NextApkTheme

class UserProfileActivity : ComponentActivity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    WindowCompat.setDecorFitsSystemWindows(window, false)
    val userOid = intent.getStringExtra(EXTRA_USER_OID)
    // Returning after finish() keeps setContent from running with a null or blank id.
    if (userOid.isNullOrBlank()) {
      finish()
      return
    }
    // The cast throws unless the running application class is NextApplication.
    val app = application as NextApplication

    setContent {
      NextApkTheme {
        Surface(
          modifier = Modifier.fillMaxSize(),
          color = MaterialTheme.colorScheme.background
        ) {
          UserProfileScreen(
            userOid = userOid,
            authRepository = app.authRepository,
            diaryRepository = app.diaryRepository,
            friendRepository = app.friendRepository,
            chatRepository = app.chatRepository,
            onBack = { finish() },
            onOpenProfile = { targetOid -> open(this@UserProfileActivity, targetOid) },
            onOpenDiary = { diaryOid -> DiaryDetailActivity.open(this@UserProfileActivity, diaryOid) }
          )
        }
      }
    }
  }

  companion object {
    /**
     * The key is private, so callers go through open(), which sets the key that onCreate reads.
     */
    private const val EXTRA_USER_OID = "extra_user_oid"
    fun open(context: Context, userOid: String) {
      val intent = Intent(context, UserProfileActivity::class.java).putExtra(EXTRA_USER_OID, userOid)
      context.startActivity(intent)
    }
  }
}
