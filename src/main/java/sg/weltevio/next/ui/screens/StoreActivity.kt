package sg.weltevio.next.ui.screens

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.ComponentActivity
import androidx.core.view.WindowCompat
import androidx.lifecycle.ViewModelProvider
import sg.weltevio.next.NextApplication
import sg.weltevio.next.ui.theme.NextApkTheme
import sg.weltevio.next.ui.viewmodel.CommerceViewModel
import sg.weltevio.next.ui.viewmodel.CommerceViewModelFactory

class StoreActivity : ComponentActivity() {
    companion object {
        private const val EXTRA_RESOURCE_TYPE = "extra_resource_type"

        fun open(context: Context, resourceType: String? = null) {
            val intent = Intent(context, StoreActivity::class.java)
            // Null or blank types are never stored, so the read in onCreate gets null and no
            // resource type is forced.
            if (!resourceType.isNullOrBlank()) {
                intent.putExtra(EXTRA_RESOURCE_TYPE, resourceType)
            }
            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        WindowCompat.setDecorFitsSystemWindows(window, false)
        window.statusBarColor = android.graphics.Color.TRANSPARENT
        window.navigationBarColor = android.graphics.Color.TRANSPARENT

        val controller = WindowCompat.getInsetsController(window, window.decorView)
        // Content draws behind the transparent bars; these flags request dark system icons, suited
        // to light content underneath.
        controller.isAppearanceLightStatusBars = true
        controller.isAppearanceLightNavigationBars = true

        val forcedResourceType = intent.getStringExtra(EXTRA_RESOURCE_TYPE)

        val app = application as NextApplication
        val factory = CommerceViewModelFactory(
            defaultTab = "BOOSTER",
            repository = app.commerceRepository,
            authRepository = app.authRepository,
            paymentGateway = app.paymentGateway,
            paymentSessionStore = app.paymentSessionStore,
            forcedResourceType = forcedResourceType
        )
        // The provider is scoped to this activity, so the view model survives rotation; the
        // factory, and with it the forced type, is used only when no instance exists yet.
        val viewModel = ViewModelProvider(this, factory)[CommerceViewModel::class.java]

        setContent {
            NextApkTheme {
                StoreScreen(
                    viewModel = viewModel,
                    onBack = { finish() }
                )
            }
        }
    }
}
