/*
 * Hosts the Compose app behind a system splash screen that stays up until AppStartupState reports
 * ready. onCreate decides on a splash ad before super.onCreate, sets up the window, marks startup
 * ready and renders NextApp with the ad overlay on top. Each onResume with privacy consent starts
 * the ad SDK and the realtime connection, then refreshes chats for signed-in users.
 */
package sg.weltevio.next

import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.util.Log
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.core.view.WindowCompat
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import sg.weltevio.next.ads.PangleAdManager
import sg.weltevio.next.ads.SplashAdGate
import sg.weltevio.next.ads.SplashAdScreen
import sg.weltevio.next.data.local.PrivacyConsentStore
import sg.weltevio.next.ui.NextApp
import sg.weltevio.next.ui.theme.NextApkTheme
import androidx.activity.ComponentActivity

class MainActivity : ComponentActivity() {
    /**
     * Set at the start of onCreate; onResume relies on it being assigned by then.
     */
    private lateinit var app: NextApplication

    override fun onCreate(savedInstanceState: Bundle?) {
        // 必须在 super.onCreate 之前调用！The splash stays until the first content is ready.
        installSplashScreen().setKeepOnScreenCondition { !AppStartupState.isContentReady.value }

        app = application as NextApplication

        // 会员用户：不请求开屏广告。
        // 仅在冷启动（savedInstanceState 为空）时请求。
        val suppressSplashAd = app.userStore.shouldSuppressAdsForMembership()
        // requestShow's result only gates the log line; whether the ad appears is read later from
        // SplashAdGate.isShowing.
        if (savedInstanceState == null && SplashAdGate.requestShow(suppressSplashAd, true)) {
            Log.d("MainActivity", "splash ad enabled (cold start)")
        }

        super.onCreate(savedInstanceState)

        configureEdgeToEdgeWindow()

        // This turns the keep-on-screen condition above false so the splash can dismiss; markReady
        // ignores repeat calls.
        lifecycleScope.launch {
            AppStartupState.markReady()
        }

        setContent {
            val isShowing by SplashAdGate.isShowing.collectAsState()
            val sessionId by SplashAdGate.sessionId.collectAsState()

            NextApkTheme {
                Box(modifier = Modifier.fillMaxSize()) {
                    NextApp(
                        app.authRepository,
                        app.diaryRepository,
                        app.chatRepository,
                        app.friendRepository,
                        app.pushRepository,
                        app.sseManager,
                        app.stickerRepository
                    )
                    // Drawn after NextApp in the same Box, so the ad screen covers the app while
                    // it shows.
                    if (isShowing) {
                        SplashAdScreen(sessionId = sessionId)
                    }
                }
            }
        }
    }

    // 启用 edge-to-edge，并关闭系统栏强制对比度保护
    private fun configureEdgeToEdgeWindow() {
        // 让 app 可以延伸到系统栏后面（状态栏、导航栏）
        enableEdgeToEdge()

        // 允许内容显示在系统栏后面
        WindowCompat.setDecorFitsSystemWindows(window, false)

        // 设置系统栏颜色为透明（让背景透出来）
        window.statusBarColor = Color.TRANSPARENT
        window.navigationBarColor = Color.TRANSPARENT

        // Contrast enforcement exists only from API 29, so older releases skip these settings.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            window.isStatusBarContrastEnforced = false
            window.isNavigationBarContrastEnforced = false
        }
    }

    override fun onResume() {
        super.onResume()
        // 用户同意隐私协议后才启动广告和实时连接
        if (PrivacyConsentStore.hasAccepted.value) {
            // Consent is checked on every resume, so a user who accepts later gets ads and the
            // connection started on a later resume.
            PangleAdManager.start(this)
            app.sseManager.connect()

            // 已登录且未开启青少年模式时刷新会话列表
            lifecycleScope.launch {
                // first() reads each stored value once, so the check reflects the state at this
                // resume.
                val token = app.userStore.authToken.first()
                val youthMode = app.userStore.youthModeEnabled.first()
                // A null or empty token, or youth mode being on, skips the forced refresh.
                if (!token.isNullOrEmpty() && !youthMode) {
                    app.chatRepository.getChatsV2(forceRefresh = true)
                }
            }
        }
    }
}
