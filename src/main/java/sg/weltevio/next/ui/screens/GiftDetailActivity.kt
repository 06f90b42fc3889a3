/*
 * Shows one gift's details in a Compose screen with all window transition animations suppressed.
 * Callers start it through the companion open with a gift id. onCreate reads that id from the
 * intent extra and builds a GiftDetailViewModel from it and the application's commerce repository.
 * It then renders the view model's state flow, wiring retry to load and back to finish.
 */
package sg.weltevio.next.ui.screens

import android.app.Activity
import android.app.ActivityOptions
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.core.view.WindowCompat
import androidx.lifecycle.ViewModelProvider
import sg.weltevio.next.NextApplication
import sg.weltevio.next.ui.theme.NextApkTheme
import sg.weltevio.next.ui.viewmodel.GiftDetailViewModel
import sg.weltevio.next.ui.viewmodel.GiftDetailViewModelFactory

class GiftDetailActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        WindowCompat.setDecorFitsSystemWindows(window, false)
        // A missing or blank id closes the activity before any view model or content is created.
        val giftOid = intent.getStringExtra(EXTRA_GIFT_OID).orEmpty()
        if (giftOid.isBlank()) {
            finish()
            return
        }
        val app = application as NextApplication
        val viewModel = ViewModelProvider(
            this,
            GiftDetailViewModelFactory(giftOid, app.commerceRepository),
        )[GiftDetailViewModel::class.java]
        setContent {
            NextApkTheme {
                val state by viewModel.state.collectAsState()
                GiftDetailScreen(
                    state = state,
                    onRetry = viewModel::load,
                    onBack = { finish() },
                )
            }
        }
        // Zero animation resources cancel the enter transition here, as finish does for the exit.
        overridePendingTransition(0, 0)
    }

    override fun finish() {
        super.finish()
        overridePendingTransition(0, 0)
    }

    companion object {
        private const val EXTRA_GIFT_OID = "extra_gift_oid"

        fun open(context: Context, giftOid: String) {
            // Blank ids are dropped here as well, so nothing starts that onCreate would close at
            // once.
            if (giftOid.isBlank()) return
            context.startActivity(
                Intent(context, GiftDetailActivity::class.java).putExtra(EXTRA_GIFT_OID, giftOid),
                ActivityOptions.makeCustomAnimation(context, 0, 0).toBundle(),
            )
            (context as? Activity)?.overridePendingTransition(0, 0)
        }
    }
}
