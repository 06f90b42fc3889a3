/*
 * Holds the ad SDK's identifiers and drives its consent-gated start-up. init builds the SDK config
 * with a controller that refuses every device-data query, and start either triggers init, polls
 * until init succeeds, or starts the SDK directly. A successful start sets sdkReadyState, which
 * the gate objects read through isSdkReady. The initialized, started and pendingStart flags carry
 * state between these calls, and the code-id getters prefer non-blank values from AdConfigStore
 * over the built-in constants.
 */
package sg.weltevio.next.ads

import android.app.Application
import android.content.Context
import android.content.res.Configuration
import android.os.Handler
import android.os.Looper
import android.util.Log

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

import com.bytedance.sdk.openadsdk.TTAdConfig
import com.bytedance.sdk.openadsdk.TTAdSdk
import com.bytedance.sdk.openadsdk.TTCustomController

import sg.weltevio.next.data.local.AdConfigStore
import sg.weltevio.next.data.local.AppThemeMode
import sg.weltevio.next.data.local.PrivacyConsentStore
import sg.weltevio.next.data.local.ThemeStore

object PangleAdManager {
    /**
     * Built-in fallbacks used when AdConfigStore supplies no usable code id.
     */
    const val APP_ID = "5845435"
    const val SPLASH_CODE_ID = "897397155"
    const val PULL_BANNER_CODE_ID = "984497937"
    const val PULL_FEED_CODE_ID = "984488662"
    const val REWARD_VIDEO_CODE_ID = "985126407"
    const val INTERSTITIAL_CODE_ID = "985152045"

    private const val TAG = "PangleAdManager"
    private const val START_RETRY_DELAY_MS = 300L
    private const val MAX_START_RETRIES = 30

    /**
     * Compose state so UI can react once the SDK is usable; set only after a successful start or
     * when the SDK is already ready at init.
     */
    private val sdkReadyState = mutableStateOf(false)
    private val mainHandler = Handler(Looper.getMainLooper())

    @Volatile private var initialized = false
    @Volatile private var started = false
    /**
     * Records a start request made before init succeeded, so init or the retry loop can complete
     * it.
     */
    @Volatile private var pendingStart = false
    private var startRetryCount = 0

    /**
     * A null or blank configured id yields SPLASH_CODE_ID.
     */
    fun getSplashCodeId(): String = AdConfigStore.current.splash.codeId?.takeIf { it.isNotBlank() } ?: SPLASH_CODE_ID

    fun getInterstitialCodeId(): String = AdConfigStore.current.interstitialExitPull.codeId
        ?.takeIf { it.isNotBlank() }
        ?: INTERSTITIAL_CODE_ID

    fun getChatExitInterstitialCodeId(): String = AdConfigStore.current.interstitialExitChat.codeId
        ?.takeIf { it.isNotBlank() }
        ?: INTERSTITIAL_CODE_ID

    /**
     * Echo exits fall back first to the chat-exit id, and only then to INTERSTITIAL_CODE_ID.
     */
    fun getEchoExitInterstitialCodeId(): String = AdConfigStore.current.interstitialExitEcho.codeId
        ?.takeIf { it.isNotBlank() }
        ?: getChatExitInterstitialCodeId()
    fun getRewardVideoCodeId(): String = AdConfigStore.current.pullRewardVideo.codeId
        ?.takeIf { it.isNotBlank() }
        ?: REWARD_VIDEO_CODE_ID

    fun getSdkReadyState(): MutableState<Boolean> = sdkReadyState

    fun isSdkReady(): Boolean {
        // The SDK's own ready flag counts only after this object has seen a start.
        return sdkReadyState.value || (started && TTAdSdk.isSdkReady())
    }

    fun init(application: Application) {
        if (!PrivacyConsentStore.hasAccepted.value) {
            Log.d(TAG, "Privacy consent not accepted yet, skip SDK initialization")
            return
        }
        // The flag is set before TTAdSdk.init runs, so later calls do not retry a failed init.
        if (initialized) return
        initialized = true

        val config = TTAdConfig.Builder()
            .appId(APP_ID)
            .appName("53Hz")
            .allowShowNotify(true)
            .supportMultiProcess(false)
            .customController(privacyController())
            .build()

        // Init counts as successful if this call reports it or the SDK says an earlier init
        // already succeeded.
        val initOk = TTAdSdk.init(application, config) || TTAdSdk.isInitSuccess()
        Log.d(TAG, "TTAdSdk init result: initOk=$initOk")

        if (TTAdSdk.isSdkReady()) {
            started = true
            sdkReadyState.value = true
        }

        if (initOk) {
            // Starting here completes a start request that arrived before initialization.
            if (PrivacyConsentStore.hasAccepted.value || pendingStart) {
                startInternal(application)
            }
        }
    }

    fun start(context: Context) {
        if (!PrivacyConsentStore.hasAccepted.value) return
        if (isSdkReady()) return

        // Before any init, start hands over to init with pendingStart set, and init starts the SDK
        // once it succeeds.
        if (!initialized) {
            pendingStart = true
            val application = context.applicationContext as? Application
            if (application == null) {
                Log.w(TAG, "TTAdSdk init skipped: application context unavailable")
                return
            }
            init(application)
            return
        }

        // Initialized but not yet successful: poll until it is.
        if (!TTAdSdk.isInitSuccess()) {
            pendingStart = true
            scheduleStartRetry(context.applicationContext)
            return
        }

        startInternal(context.applicationContext)
    }

    private fun startInternal(context: Context) {
        if (started) return
        // Clearing pendingStart keeps a scheduled retry from starting the SDK again.
        pendingStart = false
        TTAdSdk.start(object : TTAdSdk.Callback {
            override fun success() {
                started = true
                startRetryCount = 0
                sdkReadyState.value = true
                // The SDK now reports ready, which syncThemeStatus requires.
                syncThemeStatus(context)
                Log.d(TAG, "TTAdSdk start success")
            }

            override fun fail(code: Int, msg: String?) {
                Log.w(TAG, "TTAdSdk start failed: code=$code msg=$msg")
            }
        })
    }

    // Polls until the SDK reports a successful init, then starts it; gives up after MAX_START_RETRIES attempts.
    private fun scheduleStartRetry(context: Context) {
        // At 30 tries of 300 ms each, polling lasts about 9 seconds.
        if (startRetryCount >= MAX_START_RETRIES) {
            Log.w(TAG, "TTAdSdk start retry exhausted")
            return
        }
        startRetryCount += 1
        mainHandler.postDelayed({
            // Conditions are re-read after the delay because consent, readiness or the pending
            // request may have changed meanwhile.
            if (PrivacyConsentStore.hasAccepted.value && !isSdkReady() && initialized && pendingStart) {
                if (TTAdSdk.isInitSuccess()) {
                    startRetryCount = 0
                    startInternal(context)
                } else {
                    scheduleStartRetry(context)
                }
            }
        }, START_RETRY_DELAY_MS)
    }

    fun syncThemeStatus(context: Context) {
        if (!isSdkReady()) return
        // Any error from the theme call is logged and swallowed so callers are not interrupted.
        try {
            TTAdSdk.getAdManager().setThemeStatus(resolveThemeStatus(context))
        } catch (e: Throwable) {
            Log.w(TAG, "syncThemeStatus failed", e)
        }
    }

    // Theme status for the SDK: 1 = dark, 0 = light.
    @Composable
    fun resolveThemeStatusComposable(): Int {
        val themeMode = ThemeStore.appThemeMode.value
        return when (themeMode) {
            AppThemeMode.SYSTEM -> if (isSystemInDarkTheme()) 1 else 0
            AppThemeMode.LIGHT -> 0
            AppThemeMode.DARK -> 1
        }
    }

    private fun resolveThemeStatus(context: Context): Int {
        val themeMode = ThemeStore.appThemeMode.value
        return when (themeMode) {
            AppThemeMode.SYSTEM -> {
                // Reads the night bit of the current configuration, the non-Compose counterpart of
                // isSystemInDarkTheme.
                val isDark = (context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
                if (isDark) 1 else 0
            }
            AppThemeMode.LIGHT -> 0
            AppThemeMode.DARK -> 1
        }
    }

    /**
     * Every permission query on this controller answers false.
     */
    private fun privacyController(): TTCustomController {
        return object : TTCustomController() {
            override fun isCanUseLocation() = false
            override fun isCanUsePhoneState() = false
            override fun isCanUseWriteExternal() = false
            override fun isCanUseWifiState() = false
            override fun isCanUseAndroidId() = false
            override fun isCanUsePermissionRecordAudio() = false
            override fun isCanUseMessage() = false
            override fun alist(): Boolean = false

            override fun userPrivacyConfig(): MutableMap<String, Any> {
                // A single fixed entry is passed as the user privacy setting.
                return mutableMapOf("motion_info" to "0")
            }
        }
    }
}
