// Stand-in for the Pangle ads SDK (com.bytedance.sdk.openadsdk), which no registry serves: only the
// members this app calls, plain behaviour. This file: the ad objects (express feed/banner,
// full-screen video, reward video, splash) and the plain views they draw.
package com.bytedance.sdk.openadsdk

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView

private const val AD_LABEL = "AD"
private const val CLOSE_LABEL = "Close"
private const val SKIP_LABEL = "Skip"
/** How long the plain "video" of a full-screen or reward ad plays before it counts as watched. */
internal const val VIDEO_DURATION_MS = 3_000L
/** How long the splash ad stays before it closes itself. */
internal const val SPLASH_DURATION_MS = 3_000L
private const val INTERACTION_TYPE_BROWSER = 2
private const val LIGHT_SURFACE = 0xFFE8EAED.toInt()
private const val DARK_SURFACE = 0xFF3C4043.toInt()

private fun isDark() = TTAdSdk.getAdManager().themeStatus == 1

private fun plainAdView(context: Context, background: Int, textColor: Int): FrameLayout {
    val frame = FrameLayout(context)
    frame.setBackgroundColor(background)
    frame.addView(
        TextView(context).apply {
            text = AD_LABEL
            textSize = 20f
            setTextColor(textColor)
            gravity = Gravity.CENTER
        },
        FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER),
    )
    return frame
}

private fun cornerButton(context: Context, label: String, gravity: Int, onClick: () -> Unit): TextView =
    TextView(context).apply {
        text = label
        contentDescription = label
        textSize = 14f
        setTextColor(Color.WHITE)
        setBackgroundColor(0x66000000)
        val pad = (8 * context.resources.displayMetrics.density).toInt()
        setPadding(pad * 2, pad, pad * 2, pad)
        setOnClickListener { onClick() }
        layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, gravity)
    }

/**
 * Template ("express") ad for feeds and banners. render() draws a solid-coloured view labelled "AD"
 * of the slot's size and reports onRenderSuccess; onAdShow fires the first time the view is attached
 * to a window, a tap reports onAdClicked, and a long press stands for the SDK's "not interested"
 * action and reports onAdDismiss.
 */
class TTNativeExpressAd internal constructor(
    private val context: Context,
    private val slot: AdSlot,
) {
    interface AdInteractionListener {
        fun onAdClicked(view: View?, type: Int)
        fun onAdShow(view: View?, type: Int)
        fun onAdDismiss()
        fun onRenderFail(view: View?, msg: String?, code: Int)
        fun onRenderSuccess(view: View?, width: Float, height: Float)
    }

    @Volatile private var listener: AdInteractionListener? = null
    @Volatile private var destroyed = false
    private var view: View? = null
    private var shown = false

    /** Kept for the caller; this stand-in has one creative, so nothing rotates. */
    var slideIntervalTime: Int = 0
        private set

    fun setExpressInteractionListener(listener: AdInteractionListener) {
        this.listener = listener
    }

    fun setSlideIntervalTime(intervalMs: Int) {
        slideIntervalTime = intervalMs
    }

    fun getExpressAdView(): View? = view

    fun render() {
        postToMain {
            if (destroyed) return@postToMain
            val widthDp = slot.expressViewAcceptedWidth.takeIf { it > 0f } ?: 300f
            val heightDp = slot.expressViewAcceptedHeight.takeIf { it > 0f } ?: (widthDp / 2f)
            val adView = plainAdView(context, if (isDark()) DARK_SURFACE else LIGHT_SURFACE, if (isDark()) Color.WHITE else Color.DKGRAY).apply {
                minimumHeight = (heightDp * context.resources.displayMetrics.density).toInt()
                setOnClickListener { if (!destroyed) listener?.onAdClicked(this, INTERACTION_TYPE_BROWSER) }
                setOnLongClickListener {
                    if (!destroyed) listener?.onAdDismiss()
                    true
                }
                addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
                    override fun onViewAttachedToWindow(v: View) {
                        if (!shown && !destroyed) {
                            shown = true
                            listener?.onAdShow(v, INTERACTION_TYPE_BROWSER)
                        }
                    }

                    override fun onViewDetachedFromWindow(v: View) {}
                })
            }
            view = adView
            listener?.onRenderSuccess(adView, widthDp, heightDp)
        }
    }

    /** After destroy no callback fires any more. */
    fun destroy() {
        destroyed = true
        listener = null
        view = null
    }
}

/**
 * A full-screen "video" shown over the activity: a dark layer labelled "AD" with a Close button.
 * Order: onAdShow; a tap on the layer → onAdVideoBarClick; after [VIDEO_DURATION_MS] → completed();
 * Close → skipped() first if the video had not finished, then onAdClose. Each ad shows once.
 */
internal abstract class PlainVideoPresentation {
    private var used = false
    private var finished = false
    private var completed = false
    private var overlay: View? = null
    private val completeRunnable = Runnable {
        if (!finished) {
            completed = true
            completed()
        }
    }

    protected abstract fun shown()
    protected abstract fun clicked()
    protected abstract fun completed()
    protected abstract fun skipped()
    protected abstract fun closed()

    fun present(activity: Activity) {
        check(!used) { "this ad has already been shown" }
        check(!activity.isFinishing && !activity.isDestroyed) { "activity is finishing" }
        used = true
        val root = activity.window.decorView as ViewGroup
        val layer = plainAdView(activity, Color.DKGRAY, Color.WHITE).apply {
            isClickable = true
            setOnClickListener { if (!finished) clicked() }
            addView(cornerButton(activity, CLOSE_LABEL, Gravity.TOP or Gravity.END) { close() })
        }
        root.addView(layer, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        overlay = layer
        postToMain { if (!finished) shown() }
        adMainHandler.postDelayed(completeRunnable, VIDEO_DURATION_MS)
    }

    private fun close() {
        if (finished) return
        finished = true
        adMainHandler.removeCallbacks(completeRunnable)
        overlay?.let { (it.parent as? ViewGroup)?.removeView(it) }
        overlay = null
        if (!completed) skipped()
        closed()
    }
}

class TTFullScreenVideoAd internal constructor() {
    interface FullScreenVideoAdInteractionListener {
        fun onAdShow()
        fun onAdVideoBarClick()
        fun onAdClose()
        fun onVideoComplete()
        fun onSkippedVideo()
    }

    @Volatile private var listener: FullScreenVideoAdInteractionListener? = null

    private val presentation = object : PlainVideoPresentation() {
        override fun shown() { listener?.onAdShow() }
        override fun clicked() { listener?.onAdVideoBarClick() }
        override fun completed() { listener?.onVideoComplete() }
        override fun skipped() { listener?.onSkippedVideo() }
        override fun closed() { listener?.onAdClose() }
    }

    fun setFullScreenVideoAdInteractionListener(listener: FullScreenVideoAdInteractionListener) {
        this.listener = listener
    }

    /** Throws IllegalStateException when the ad was already shown or the activity is finishing. */
    fun showFullScreenVideoAd(activity: Activity) = presentation.present(activity)
}

/**
 * Like [TTFullScreenVideoAd]; when the video has played to the end it reports onVideoComplete, then
 * the reward (onRewardVerify with amount 1, then onRewardArrived), before the user closes it.
 */
class TTRewardVideoAd internal constructor() {
    interface RewardAdInteractionListener {
        fun onAdShow()
        fun onAdVideoBarClick()
        fun onAdClose()
        fun onVideoComplete()
        fun onVideoError()
        fun onSkippedVideo()
        fun onRewardVerify(rewardVerify: Boolean, rewardAmount: Int, rewardName: String?, errorCode: Int, errorMsg: String?)
        fun onRewardArrived(isRewardValid: Boolean, rewardType: Int, extraInfo: Bundle?)
    }

    @Volatile private var listener: RewardAdInteractionListener? = null

    private val presentation = object : PlainVideoPresentation() {
        override fun shown() { listener?.onAdShow() }
        override fun clicked() { listener?.onAdVideoBarClick() }
        override fun completed() {
            listener?.onVideoComplete()
            listener?.onRewardVerify(true, REWARD_AMOUNT, REWARD_NAME, 0, null)
            listener?.onRewardArrived(true, REWARD_TYPE, Bundle().apply { putInt("reward_amount", REWARD_AMOUNT) })
        }
        override fun skipped() { listener?.onSkippedVideo() }
        override fun closed() { listener?.onAdClose() }
    }

    fun setRewardAdInteractionListener(listener: RewardAdInteractionListener) {
        this.listener = listener
    }

    /** Throws IllegalStateException when the ad was already shown or the activity is finishing. */
    fun showRewardVideoAd(activity: Activity) = presentation.present(activity)

    private companion object {
        const val REWARD_AMOUNT = 1
        const val REWARD_NAME = "reward"
        const val REWARD_TYPE = 0
    }
}

/**
 * Splash ad. showSplashView fills the container with a plain view labelled "AD" and a Skip button,
 * then reports onSplashAdShow; a tap → onSplashAdClick; Skip → onSplashAdClose(ad, 1); after
 * [SPLASH_DURATION_MS] → onSplashAdClose(ad, 2). Nothing fires once the view has left the window.
 */
class CSJSplashAd internal constructor() {
    interface SplashAdListener {
        fun onSplashAdShow(ad: CSJSplashAd?)
        fun onSplashAdClick(ad: CSJSplashAd?)
        fun onSplashAdClose(ad: CSJSplashAd?, closeType: Int)
    }

    @Volatile private var listener: SplashAdListener? = null
    private var closed = false
    private val countdown = Runnable { close(CLOSE_TYPE_COUNTDOWN_OVER) }

    fun setSplashAdListener(listener: SplashAdListener) {
        this.listener = listener
    }

    fun showSplashView(container: ViewGroup) {
        val context = container.context
        val splash = plainAdView(context, if (isDark()) DARK_SURFACE else LIGHT_SURFACE, if (isDark()) Color.WHITE else Color.DKGRAY).apply {
            isClickable = true
            setOnClickListener { if (!closed) listener?.onSplashAdClick(this@CSJSplashAd) }
            addView(cornerButton(context, SKIP_LABEL, Gravity.TOP or Gravity.END) { close(CLOSE_TYPE_SKIP) })
            addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
                override fun onViewAttachedToWindow(v: View) {}
                override fun onViewDetachedFromWindow(v: View) {
                    closed = true
                    adMainHandler.removeCallbacks(countdown)
                }
            })
        }
        container.addView(splash, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        postToMain { if (!closed) listener?.onSplashAdShow(this) }
        adMainHandler.postDelayed(countdown, SPLASH_DURATION_MS)
    }

    private fun close(closeType: Int) {
        if (closed) return
        closed = true
        adMainHandler.removeCallbacks(countdown)
        listener?.onSplashAdClose(this, closeType)
    }

    private companion object {
        const val CLOSE_TYPE_SKIP = 1
        const val CLOSE_TYPE_COUNTDOWN_OVER = 2
    }
}
