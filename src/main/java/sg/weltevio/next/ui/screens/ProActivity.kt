/*
 * Hosts the Pro membership screen. The window draws edge to edge behind transparent system bars
 * that use dark icons. onCreate reads an entry source and a visit id from the launching intent,
 * then builds a CommerceViewModel from them and from repositories held by the application object.
 * ProScreen gets that view model, the auth repository and the entry source, and its back action
 * finishes the activity. The companion's open() is the launch path that supplies both extras.
 */
package sg.weltevio.next.ui.screens

import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.core.view.WindowCompat
import java.util.UUID
import sg.weltevio.next.NextApplication
import sg.weltevio.next.data.model.MembershipEntrySource
import sg.weltevio.next.ui.theme.NextApkTheme
import sg.weltevio.next.ui.viewmodel.CommerceViewModel
import sg.weltevio.next.ui.viewmodel.CommerceViewModelFactory

class ProActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        WindowCompat.setDecorFitsSystemWindows(window, false)
        // 状态栏/导航栏透明，内容延伸至系统栏区域
        window.statusBarColor = Color.TRANSPARENT
        window.navigationBarColor = Color.TRANSPARENT
        WindowCompat.getInsetsController(window, window.decorView).apply {
            isAppearanceLightStatusBars = true
            isAppearanceLightNavigationBars = true
        }
        val app = application as NextApplication
        val entrySource = MembershipEntrySource.fromWireValue(intent.getStringExtra(EXTRA_ENTRY_SOURCE))
        // A missing or blank visit id is replaced by a random UUID. That UUID is written back into
        // the intent, so later reads of this activity's intent see the same id.
        val visitId = intent.getStringExtra(EXTRA_VISIT_ID)
            ?.takeIf { it.isNotBlank() }
            ?: UUID.randomUUID().toString().also { intent.putExtra(EXTRA_VISIT_ID, it) }
        
        // ViewModelProvider scoped to this activity reuses an existing CommerceViewModel, so these
        // factory arguments only apply when the view model is first created. Annual membership is
        // preferred only when the entry source is AVATAR_FRAME.
        val commerceViewModel = androidx.lifecycle.ViewModelProvider(
            this,
            CommerceViewModelFactory(
                storefrontCode = "PRO",
                commerceRepository = app.commerceRepository,
                authRepository = app.authRepository,
                paymentGateway = app.paymentGateway,
                paymentSessionStore = app.paymentSessionStore,
                membershipVisitId = visitId,
                membershipEntrySource = entrySource.wireValue,
                appVersion = "0.9.16",
                preferAnnualMembership = entrySource == MembershipEntrySource.AVATAR_FRAME,
                deviceManufacturer = Build.MANUFACTURER.orEmpty(),
                deviceModel = Build.MODEL.orEmpty(),
            ),
        )[CommerceViewModel::class.java]
        setContent {
            NextApkTheme {
                ProScreen(
                    authRepository = app.authRepository,
                    viewModel = commerceViewModel,
                    entrySource = entrySource,
                    onBackClick = { finish() },
                )
            }
        }
    }

    companion object {
        /**
         * Every launch through here gets a fresh UUID, so each opening counts as its own visit.
         * The source is sent as its wire value, and onCreate turns it back with fromWireValue.
         */
        fun open(context: android.content.Context, source: MembershipEntrySource) {
            context.startActivity(Intent(context, ProActivity::class.java)
                .putExtra(EXTRA_ENTRY_SOURCE, source.wireValue)
                .putExtra(EXTRA_VISIT_ID, UUID.randomUUID().toString()))
        }

        /**
         * These keys are shared by open() and onCreate, so both must use the same strings.
         */
        private const val EXTRA_ENTRY_SOURCE = "membership_entry_source"
        private const val EXTRA_VISIT_ID = "membership_visit_id"
    }
}
