// Stand-in for the Pangle ads SDK (com.bytedance.sdk.openadsdk), which no registry serves: only the
// members this app calls, plain behaviour. This file: SDK start-up, config, ad slots and the loader;
// the ad objects and the views they draw are in TTAds.kt.
package com.bytedance.sdk.openadsdk

import android.content.Context
import android.os.Handler
import android.os.Looper

/** Callbacks of this stand-in always arrive on the main thread, posted after the call returns. */
internal val adMainHandler = Handler(Looper.getMainLooper())

internal fun postToMain(action: () -> Unit) {
    adMainHandler.post(action)
}

object TTAdSdk {
    interface Callback {
        fun success()
        fun fail(code: Int, msg: String?)
    }

    @Volatile private var config: TTAdConfig? = null
    @Volatile private var initSuccess = false
    @Volatile private var ready = false
    private val adManager = TTAdManager()

    /** Init succeeds when an app id is given; start() is still needed before ads load. */
    @JvmStatic
    fun init(context: Context, config: TTAdConfig): Boolean {
        if (config.appId.isNullOrBlank()) return false
        this.config = config
        initSuccess = true
        return true
    }

    @JvmStatic
    fun isInitSuccess(): Boolean = initSuccess

    @JvmStatic
    fun isSdkReady(): Boolean = ready

    /** Reports success (and makes the SDK ready) once init has succeeded; fail(4000, …) before that. */
    @JvmStatic
    fun start(callback: Callback) {
        postToMain {
            if (!initSuccess) {
                callback.fail(ERROR_NOT_INIT, "TTAdSdk.init has not succeeded")
            } else {
                ready = true
                callback.success()
            }
        }
    }

    @JvmStatic
    fun getAdManager(): TTAdManager = adManager

    internal const val ERROR_NOT_INIT = 4000
    internal const val ERROR_NOT_READY = 4001
    internal const val ERROR_NO_CODE_ID = 40006
}

class TTAdManager internal constructor() {
    /** 1 = dark, 0 = light; the plain ad views pick their colours from it. */
    @Volatile var themeStatus: Int = 0
        private set

    fun setThemeStatus(status: Int) {
        themeStatus = status
    }

    fun createAdNative(context: Context): TTAdNative = PlainAdNative(context.applicationContext ?: context)
}

/** The privacy switches the app hands to the SDK; this stand-in collects no device data either way. */
abstract class TTCustomController {
    open fun isCanUseLocation(): Boolean = true
    open fun isCanUsePhoneState(): Boolean = true
    open fun isCanUseWriteExternal(): Boolean = true
    open fun isCanUseWifiState(): Boolean = true
    open fun isCanUseAndroidId(): Boolean = true
    open fun isCanUsePermissionRecordAudio(): Boolean = true
    open fun isCanUseMessage(): Boolean = true
    open fun alist(): Boolean = true
    open fun userPrivacyConfig(): Map<String, Any>? = null
}

class TTAdConfig private constructor(
    val appId: String?,
    val appName: String?,
    val isAllowShowNotify: Boolean,
    val isSupportMultiProcess: Boolean,
    val customController: TTCustomController?,
) {
    class Builder {
        private var appId: String? = null
        private var appName: String? = null
        private var allowShowNotify = true
        private var supportMultiProcess = false
        private var customController: TTCustomController? = null

        fun appId(appId: String) = apply { this.appId = appId }
        fun appName(appName: String) = apply { this.appName = appName }
        fun allowShowNotify(allow: Boolean) = apply { this.allowShowNotify = allow }
        fun supportMultiProcess(support: Boolean) = apply { this.supportMultiProcess = support }
        fun customController(controller: TTCustomController) = apply { this.customController = controller }
        fun build() = TTAdConfig(appId, appName, allowShowNotify, supportMultiProcess, customController)
    }
}

enum class TTAdLoadType { LOAD, PRELOAD }

class AdSlot private constructor(
    val codeId: String?,
    val adCount: Int,
    /** Express view size in dp; a height of 0 lets the ad pick its own (half the width). */
    val expressViewAcceptedWidth: Float,
    val expressViewAcceptedHeight: Float,
    val adLoadType: TTAdLoadType,
) {
    class Builder {
        private var codeId: String? = null
        private var adCount = 1
        private var width = 0f
        private var height = 0f
        private var loadType = TTAdLoadType.LOAD

        fun setCodeId(codeId: String) = apply { this.codeId = codeId }
        fun setAdCount(count: Int) = apply { this.adCount = count }
        fun setExpressViewAcceptedSize(widthDp: Float, heightDp: Float) = apply {
            this.width = widthDp
            this.height = heightDp
        }
        fun setAdLoadType(type: TTAdLoadType) = apply { this.loadType = type }
        fun build() = AdSlot(codeId, adCount.coerceIn(1, 3), width, height, loadType)
    }
}

class CSJAdError(val code: Int, val msg: String?)

interface TTAdNative {
    interface NativeExpressAdListener {
        fun onError(code: Int, message: String?)
        fun onNativeExpressAdLoad(ads: MutableList<TTNativeExpressAd>?)
    }

    interface FullScreenVideoAdListener {
        fun onError(code: Int, message: String?)
        fun onFullScreenVideoAdLoad(ad: TTFullScreenVideoAd?)
        fun onFullScreenVideoCached()
        fun onFullScreenVideoCached(ad: TTFullScreenVideoAd?)
    }

    interface RewardVideoAdListener {
        fun onError(code: Int, message: String?)
        fun onRewardVideoAdLoad(ad: TTRewardVideoAd?)
        fun onRewardVideoCached()
        fun onRewardVideoCached(ad: TTRewardVideoAd?)
    }

    interface CSJSplashAdListener {
        fun onSplashLoadSuccess(ad: CSJSplashAd?)
        fun onSplashLoadFail(error: CSJAdError?)
        fun onSplashRenderSuccess(ad: CSJSplashAd?)
        fun onSplashRenderFail(ad: CSJSplashAd?, error: CSJAdError?)
    }

    fun loadNativeExpressAd(adSlot: AdSlot, listener: NativeExpressAdListener)
    fun loadBannerExpressAd(adSlot: AdSlot, listener: NativeExpressAdListener)
    fun loadFullScreenVideoAd(adSlot: AdSlot, listener: FullScreenVideoAdListener)
    fun loadRewardVideoAd(adSlot: AdSlot, listener: RewardVideoAdListener)
    fun loadSplashAd(adSlot: AdSlot, listener: CSJSplashAdListener, timeout: Int)
}

/**
 * Every load succeeds once the SDK is started and the slot has a code id; otherwise the listener's
 * error callback gets the reason. Video ads report load, then both "cached" callbacks.
 */
private class PlainAdNative(private val context: Context) : TTAdNative {
    private fun loadError(adSlot: AdSlot): CSJAdError? = when {
        !TTAdSdk.isSdkReady() -> CSJAdError(TTAdSdk.ERROR_NOT_READY, "TTAdSdk has not started")
        adSlot.codeId.isNullOrBlank() -> CSJAdError(TTAdSdk.ERROR_NO_CODE_ID, "code id is empty")
        else -> null
    }

    /** Feed and banner express ads are the same plain view here. */
    private fun loadExpress(adSlot: AdSlot, listener: TTAdNative.NativeExpressAdListener) {
        postToMain {
            val error = loadError(adSlot)
            if (error != null) {
                listener.onError(error.code, error.msg)
            } else {
                listener.onNativeExpressAdLoad(MutableList(adSlot.adCount) { TTNativeExpressAd(context, adSlot) })
            }
        }
    }

    override fun loadNativeExpressAd(adSlot: AdSlot, listener: TTAdNative.NativeExpressAdListener) =
        loadExpress(adSlot, listener)

    override fun loadBannerExpressAd(adSlot: AdSlot, listener: TTAdNative.NativeExpressAdListener) =
        loadExpress(adSlot, listener)

    override fun loadFullScreenVideoAd(adSlot: AdSlot, listener: TTAdNative.FullScreenVideoAdListener) {
        postToMain {
            val error = loadError(adSlot)
            if (error != null) {
                listener.onError(error.code, error.msg)
                return@postToMain
            }
            val ad = TTFullScreenVideoAd()
            listener.onFullScreenVideoAdLoad(ad)
            postToMain {
                listener.onFullScreenVideoCached()
                listener.onFullScreenVideoCached(ad)
            }
        }
    }

    override fun loadRewardVideoAd(adSlot: AdSlot, listener: TTAdNative.RewardVideoAdListener) {
        postToMain {
            val error = loadError(adSlot)
            if (error != null) {
                listener.onError(error.code, error.msg)
                return@postToMain
            }
            val ad = TTRewardVideoAd()
            listener.onRewardVideoAdLoad(ad)
            postToMain {
                listener.onRewardVideoCached()
                listener.onRewardVideoCached(ad)
            }
        }
    }

    /** Load success is followed at once by render success; the timeout is not needed by a local ad. */
    override fun loadSplashAd(adSlot: AdSlot, listener: TTAdNative.CSJSplashAdListener, timeout: Int) {
        postToMain {
            val error = loadError(adSlot)
            if (error != null) {
                listener.onSplashLoadFail(error)
                return@postToMain
            }
            val ad = CSJSplashAd()
            listener.onSplashLoadSuccess(ad)
            listener.onSplashRenderSuccess(ad)
        }
    }
}
