/*
 * Shows a full-screen, edge-to-edge picker where the signed-in user chooses or removes an avatar
 * frame. The current user comes from the auth repository and drives the screen. Applying a frame
 * saves it through the repository inside a coroutine, and a shared isSaving flag blocks both
 * dismissal and repeat applies until the save finishes. Opening and closing use matched slide-up
 * and slide-down transitions.
 */
package sg.weltevio.next.ui.screens

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.core.view.WindowCompat
import kotlinx.coroutines.launch
import sg.weltevio.next.NextApplication
import sg.weltevio.next.R
import sg.weltevio.next.data.model.MembershipEntrySource
import sg.weltevio.next.ui.components.AvatarFramePickerScreen
import sg.weltevio.next.ui.theme.NextApkTheme

class AvatarFramePickerActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        WindowCompat.setDecorFitsSystemWindows(window, false)

        // 全透明边到边
        @Suppress("DEPRECATION")
        window.statusBarColor = 0x00000000
        @Suppress("DEPRECATION")
        window.navigationBarColor = 0x00000000

        // Masking uiMode with UI_MODE_NIGHT_MASK keeps only the night bits, so the result is true
        // only when the system is in dark mode.
        val nightMode = (resources.configuration.uiMode and android.content.res.Configuration.UI_MODE_NIGHT_MASK) ==
            android.content.res.Configuration.UI_MODE_NIGHT_YES
        val controller = WindowCompat.getInsetsController(window, window.decorView)
        // Status bar icons are always light, whatever the theme; navigation bar icons are dark
        // only in day mode.
        controller.isAppearanceLightStatusBars = false
        controller.isAppearanceLightNavigationBars = !nightMode

        val app = application as NextApplication

        setContent {
            NextApkTheme {
                // The cached user is the initial value, so the first frame can render without
                // waiting for the flow to emit.
                val currentUser by app.authRepository.currentUser.collectAsState(
                    initial = app.authRepository.getCachedCurrentUser(),
                )
                var isSaving by remember { mutableStateOf(false) }
                val coroutineScope = rememberCoroutineScope()
                val user = currentUser
                // With no user the activity closes itself; finish() runs inside LaunchedEffect so
                // it is called once rather than on every recomposition.
                if (user == null) {
                    LaunchedEffect(Unit) { finish() }
                } else {
                    AvatarFramePickerScreen(
                        user = user,
                        isSaving = isSaving,
                        onDismiss = { if (!isSaving) finish() },
                        onApply = { frameId ->
                            if (isSaving) return@AvatarFramePickerScreen
                            coroutineScope.launch {
                                // Set inside the coroutine before the suspend call, so onDismiss
                                // and further onApply calls are ignored while the update runs.
                                isSaving = true
                                // A null frameId removes the current frame, which is why the
                                // success toast differs for null.
                                val result = app.authRepository.updateAvatarFrame(frameId)
                                if (result.isSuccess) {
                                    Toast.makeText(
                                        this@AvatarFramePickerActivity,
                                        if (frameId == null) "已卸下头像框" else "头像框佩戴成功",
                                        Toast.LENGTH_SHORT,
                                    ).show()
                                }
                                // On failure the exception's message is shown, or a generic
                                // fallback when the message is null.
                                result.exceptionOrNull()?.let {
                                    Toast.makeText(
                                        this@AvatarFramePickerActivity,
                                        it.message ?: "头像框设置失败",
                                        Toast.LENGTH_SHORT,
                                    ).show()
                                }
                                // Reset after both success and failure so the user can retry or
                                // dismiss.
                                isSaving = false
                            }
                        },
                        onRequirePro = { ProActivity.open(this@AvatarFramePickerActivity, MembershipEntrySource.AVATAR_FRAME) },
                    )
                }
            }
        }
    }

    /**
     * Every close, including the no-user case, slides the screen down while the previous screen
     * stays in place.
     */
    override fun finish() {
        super.finish()
        @Suppress("DEPRECATION")
        overridePendingTransition(R.anim.stay, R.anim.slide_out_down)
    }

    companion object {
        /**
         * The slide-up entry animation is applied only when the caller is an Activity; other
         * contexts open the screen with the default transition.
         */
        fun open(context: Context) {
            context.startActivity(Intent(context, AvatarFramePickerActivity::class.java))
            (context as? Activity)?.let { activity ->
                @Suppress("DEPRECATION")
                activity.overridePendingTransition(R.anim.slide_in_up, R.anim.stay)
            }
        }
    }
}
