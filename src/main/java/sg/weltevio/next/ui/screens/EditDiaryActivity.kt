/*
 * Hosts the diary editing screen for one diary, identified by an OID passed as an intent extra.
 * Callers build the intent with createIntent or launch it through open, which suppresses
 * transitions. onCreate reads the extra, closes at once if it is missing, then shows
 * CreateDiaryScreen with repositories from NextApplication. Saving returns RESULT_OK before
 * finishing, and finish is overridden so closing through it skips the exit animation.
 */
package sg.weltevio.next.ui.screens

import android.app.Activity
import android.app.ActivityOptions
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.ui.Modifier
import androidx.core.view.WindowCompat
import sg.weltevio.next.NextApplication
import sg.weltevio.next.ui.theme.NextApkTheme

/**
 * Actividad para edición de diarios
 */
class EditDiaryActivity : ComponentActivity() {

    companion object {
        /**
         * Key shared by createIntent and onCreate; if it changes on one side only, every launch
         * finds no OID and closes immediately.
         */
        private const val EXTRA_DIARY_OID = "extra_diary_oid"

        fun createIntent(context: Context, diaryOid: String): Intent {
            return Intent(context, EditDiaryActivity::class.java).apply {
                putExtra(EXTRA_DIARY_OID, diaryOid)
            }
        }

        fun open(context: Context, diaryOid: String) {
            // Zero enter and exit animation resources give a launch with no visible transition;
            // the later overridePendingTransition applies only when context is an Activity.
            val animationOptions =
                ActivityOptions.makeCustomAnimation(
                    context,
                    0,
                    0,
                )
            context.startActivity(createIntent(context, diaryOid), animationOptions.toBundle())
            (context as? Activity)?.overridePendingTransition(0, 0)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val diaryOid = intent.getStringExtra(EXTRA_DIARY_OID)

        // A null, empty or whitespace-only OID, such as "  ", ends the activity before any window
        // setup or UI runs.
        if (diaryOid.isNullOrBlank()) {
            finish() // Si no hay OID, cerramos la actividad
            return
        }

        enableEdgeToEdge()
        WindowCompat.setDecorFitsSystemWindows(window, false)
        // The cast throws ClassCastException unless the running Application is a NextApplication.
        val app = application as NextApplication

        setContent {
            NextApkTheme {
                Surface(
                    modifier = Modifier.fillMaxSize(),
                    color = MaterialTheme.colorScheme.background,
                ) {
                    // Only onSaveSuccess sets RESULT_OK. onNavigateBack leaves the default
                    // RESULT_CANCELED, so callers can tell a save from a back press.
                    CreateDiaryScreen(
                        diaryRepository = app.diaryRepository,
                        authRepository = app.authRepository,
                        diaryId = diaryOid,
                        onNavigateBack = { finish() },
                        onSaveSuccess = { savedOid ->
                            // Cerramos y volvemos con éxito
                            setResult(RESULT_OK)
                            finish()
                        },
                    )
                }
            }
        }

        // Sin animación de entrada
        overridePendingTransition(0, 0)
    }

    // Sin animación de salida
    override fun finish() {
        // The pending transition is cleared after super.finish so the exit runs without animation.
        super.finish()
        overridePendingTransition(0, 0)
    }
}
