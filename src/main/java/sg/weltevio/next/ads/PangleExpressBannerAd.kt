/*
 * Shows one Pangle express ad, either feed or banner, inside Compose. The ad comes from the first
 * of three sources that has one: an ad kept from an earlier composition, a preloaded ad, or a
 * fresh TTAdNative load. The SDK view sits in an AndroidView under a close button and an ad label.
 * Per-ad state lives in MutableState holders keyed by codeId and requestId, and the top-level
 * dismissByUser and renderLoadedAd receive those holders so SDK callbacks can change them. Both
 * retry paths increment loadGeneration, which relaunches the load effect. On dispose, a rendered
 * ad that was not dismissed goes to PangleExpressAdKeepAlive.hold; otherwise it is destroyed.
 */
package sg.weltevio.next.ads

import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.bytedance.sdk.openadsdk.AdSlot
import com.bytedance.sdk.openadsdk.TTAdLoadType
import com.bytedance.sdk.openadsdk.TTAdNative
import com.bytedance.sdk.openadsdk.TTAdSdk
import com.bytedance.sdk.openadsdk.TTNativeExpressAd
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import sg.weltevio.next.ui.icons.AppIcon
import sg.weltevio.next.ui.icons.AppIcons
import sg.weltevio.next.ui.theme.wqyMicrohei

private val bannerAdLambda1: @Composable (RowScope.() -> Unit) = l@{
    Text("开通 Pro", fontWeight = FontWeight.Medium, fontFamily = wqyMicrohei)
}

private val bannerAdLambda2: @Composable (RowScope.() -> Unit) = l@{
    Text("关闭广告", fontFamily = wqyMicrohei)
}

private val bannerAdLambda3: @Composable (RowScope.() -> Unit) = l@{
    Text("我知道了", fontFamily = wqyMicrohei)
}

private val bannerAdLambda4: @Composable (() -> Unit) = l@{
    Text("关于你看到的广告", fontWeight = FontWeight.Medium, fontFamily = wqyMicrohei)
}

/**
 * Dialog body of three paragraphs, 12dp apart, each with a 22sp line height.
 */
private val bannerAdLambda5: @Composable (() -> Unit) = l@{
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text(
            "我们希望 53Hz 能一直稳定、安心地陪在你身边。在部分页面会展示少量广告，这些收入会用于服务器维护、功能改进和体验优化，让产品可以长久走下去。",
            fontFamily = wqyMicrohei,
            lineHeight = 22.sp
        )
        Text(
            "当然，选择权在你：可以关闭这条广告，也可以反馈不感兴趣，帮助我们做得更好。",
            fontFamily = wqyMicrohei,
            lineHeight = 22.sp
        )
        Text(
            "若你希望阅读更清净，开通 Pro 可以享受更少广告打扰的体验——这也是对我们很珍贵的支持。",
            fontFamily = wqyMicrohei,
            lineHeight = 22.sp
        )
    }
}

private const val TAG = "PangleExpressFeedAd"

/**
 * The load effect polls every 200ms for at most 15000ms, so up to 75 polls, before it gives up on
 * the SDK for this attempt.
 */
private const val SDK_READY_MAX_WAIT_MS = 15_000L
private const val SDK_READY_POLL_MS = 200L
/**
 * Wait after an SDK-not-ready timeout, or after loading ends with no view, before loadGeneration
 * is incremented.
 */
private const val LOAD_RETRY_DELAY_MS = 5_000L
/**
 * Passed to setSlideIntervalTime, for banner ads only.
 */
private const val BANNER_SLIDE_INTERVAL_MS = 30_000

// Banner 宽度占屏幕宽度的比例。
const val BANNER_MAX_WIDTH_FRACTION = 0.8f
/**
 * Together with FEED_WIDTH_RATIO this gives a 150:300 ratio, so an estimated feed card is half as
 * tall as it is wide.
 */
private const val FEED_ESTIMATED_HEIGHT_RATIO = 150f
private const val FEED_WIDTH_RATIO = 300f

private val AdChromeBorder = Color(0xFFE8EAED)
private val AdOverlayBackground = Color(0xFFF3F4F6)
private val AdOverlayTextColor = Color(0xFF6B7280)
private val AdOverlayCornerRadius = 4.dp

/**
 * 根据屏幕宽度计算 Banner 有效渲染宽度（至少 50dp）。
 *
 * 复用于 [PangleExpressFeedAd] 内部以及外部布局高度估算，
 * 确保两处计算逻辑一致。
 */
fun resolveBannerWidthDp(screenWidthDp: Float): Float =
    (screenWidthDp * BANNER_MAX_WIDTH_FRACTION).coerceAtLeast(50f)

/**
 * 穿山甲模板渲染广告组件（Feed + Banner）。
 *
 * 依次尝试复用 [PangleExpressAdKeepAlive] 中保留的广告、[PangleFeedAdPreloader] 中预加载的广告，
 * 都没有时通过 TTAdNative 重新加载并渲染。加载失败或 SDK 未就绪时延迟后重试。
 * 用户关闭后（[onDismiss]）不再重新加载。
 */
@Composable
fun PangleExpressFeedAd(
    codeId: String,
    /**
     * 调用方的请求标识，用作 keep-alive / 预加载广告的查找键。
     */
    requestId: String? = null,
    /**
     * 请求类型：
     * - "feed"：信息流模板广告（默认值）
     * - "banner"：横幅模板广告
     */
    adType: String = "feed",
    /**
     * Banner 宽高比，仅 [adType] = "banner" 时使用：高度 = 宽度 / bannerAspectRatio。
     * 不大于 0 时按 2 处理。
     */
    bannerAspectRatio: Float = 2f,
    modifier: Modifier = Modifier,
    /**
     * 用户关闭广告后的回调（确认关闭或 SDK onAdDismiss）。
     */
    onDismiss: () -> Unit = {},
    onLoaded: () -> Unit = {},
    onShown: () -> Unit = {},
    onClicked: () -> Unit = {},
    onFailed: (Int?, String?) -> Unit = { _, _ -> },
    /**
     * Feed 广告被按下时回调 true，抬起或取消时回调 false。
     */
    onTouchActiveChange: (Boolean) -> Unit = {},
    /**
     * 广告可展示状态变化时回调。
     */
    onDisplayReadyChange: (Boolean) -> Unit = {},
) {
    val context = LocalContext.current
    val configuration = LocalConfiguration.current
    val coroutineScope = rememberCoroutineScope()
    // Delegated read, so a change in SDK readiness recomposes and, because sdkReady is a key of
    // the load effect, restarts loading.
    val sdkReady by PangleAdManager.getSdkReadyState()

    val isBanner = adType == "banner"
    // Example: a 400dp screen gives a 320dp banner (0.8 × 400) and a 364dp feed (400 − 36); a
    // 220dp screen gives 176dp for a banner and the 200dp floor for a feed.
    val feedWidthDp = if (isBanner) {
        resolveBannerWidthDp(configuration.screenWidthDp.toFloat())
    } else {
        // Feed 宽度扣除外部边距，最小 200dp
        (configuration.screenWidthDp - 36).coerceAtLeast(200).toFloat()
    }
    // A zero or negative ratio falls back to 2, the same rule estimatePangleFeedCardHeightDp
    // applies.
    val resolvedBannerAspectRatio = bannerAspectRatio.takeIf { it > 0f } ?: 2f

    // 切换 codeId / requestId 时重置全部状态
    // The holders are passed to dismissByUser and renderLoadedAd below; the delegates read them.
    val expressAdState = remember(codeId, requestId) { mutableStateOf<TTNativeExpressAd?>(null) }
    var expressAd by expressAdState
    val preloadedFeedAdState = remember(codeId, requestId) {
        mutableStateOf<PangleFeedAdPreloader.PreloadedFeedAd?>(null)
    }
    var preloadedFeedAd by preloadedFeedAdState
    val adViewState = remember(codeId, requestId) { mutableStateOf<View?>(null) }
    var adView by adViewState
    val dismissedByUserState = remember(codeId, requestId) { mutableStateOf(false) }
    var dismissedByUser by dismissedByUserState
    val isLoadingState = remember(codeId, requestId) { mutableStateOf(true) }
    var isLoading by isLoadingState
    var showWhyDialog by remember(codeId, requestId) { mutableStateOf(false) }
    // 自增后触发重新加载
    var loadGeneration by remember(codeId, requestId) { mutableIntStateOf(0) }
    // Also keyed on loadGeneration, so each new attempt starts with fresh flags and can report
    // onLoaded and onShown again.
    val reportedLoadedState = remember(codeId, requestId, loadGeneration) { mutableStateOf(false) }
    var reportedLoaded by reportedLoadedState
    val reportedShownState = remember(codeId, requestId, loadGeneration) { mutableStateOf(false) }
    var reportedShown by reportedShownState
    // The onDispose lambda is captured once per codeId/requestId, so it reads these wrappers to
    // get the holders of the latest generation instead of the first one.
    val latestReportedLoadedState by rememberUpdatedState(reportedLoadedState)
    val latestReportedShownState by rememberUpdatedState(reportedShownState)

    // Binds the top-level dismissByUser to this composition's holders and callbacks, so the dialog
    // and SDK callbacks can call it with no arguments.
    fun dismissByUser(): Unit = dismissByUser(
        onDisplayReadyChange = onDisplayReadyChange,
        onTouchActiveChange = onTouchActiveChange,
        requestId = requestId,
        onDismiss = onDismiss,
        dismissedByUser = dismissedByUserState,
        isLoading = isLoadingState,
        preloadedFeedAd = preloadedFeedAdState,
        expressAd = expressAdState,
        adView = adViewState,
    )

    // Replaces the listener of a kept ad so that its callbacks reach this composition. The kept
    // loaded and shown flags are OR-ed into the current ones, so an ad already reported as loaded
    // or shown is not reported again.
    fun bindHeldAd(holder: PangleExpressAdKeepAlive.HeldAd) {
        holder.ad.setExpressInteractionListener(object : TTNativeExpressAd.AdInteractionListener {
            override fun onAdClicked(view: View?, type: Int) { onClicked() }

            override fun onAdShow(view: View?, type: Int) {
                if (!reportedShown) {
                    reportedShown = true
                    onShown()
                }
            }

            override fun onAdDismiss() {
                Log.d(TAG, "SDK onAdDismiss (kept), closing ad")
                // The dismissal is launched on Dispatchers.Main, so its state writes and the
                // destroy call run on the main thread whichever thread delivers the callback.
                coroutineScope.launch(Dispatchers.Main) {
                    dismissByUser()
                }
            }

            // A kept ad already has a rendered view, so its render callbacks are ignored here.
            override fun onRenderFail(view: View?, msg: String?, code: Int) {}
            override fun onRenderSuccess(view: View?, width: Float, height: Float) {}
        })

        expressAd = holder.ad
        adView = holder.view
        isLoading = false
        reportedLoaded = holder.reportedLoaded || reportedLoaded
        reportedShown = holder.reportedShown || reportedShown
        onDisplayReadyChange(true)
    }

    fun renderLoadedAd(ad: TTNativeExpressAd): Unit = renderLoadedAd(
        scope = coroutineScope,
        dismissedByUser = dismissedByUserState,
        expressAd = expressAdState,
        onClicked = onClicked,
        onShown = onShown,
        reportedShown = reportedShownState,
        onDisplayReadyChange = onDisplayReadyChange,
        onTouchActiveChange = onTouchActiveChange,
        requestId = requestId,
        onDismiss = onDismiss,
        isLoading = isLoadingState,
        preloadedFeedAd = preloadedFeedAdState,
        adView = adViewState,
        onFailed = onFailed,
        onLoaded = onLoaded,
        reportedLoaded = reportedLoadedState,
        ad = ad,
    )

    // A change in any key cancels the running attempt and starts a new one. Incrementing
    // loadGeneration is how both retry paths ask for a fresh attempt.
    LaunchedEffect(codeId, requestId, adType, resolvedBannerAspectRatio, loadGeneration, dismissedByUser, sdkReady) {
        // Once the user has dismissed the ad, nothing reloads for this codeId and requestId.
        if (dismissedByUser) return@LaunchedEffect
        isLoading = true

        // 1. 等待 SDK 就绪，超时后重新启动 SDK 并延迟重试
        var waitedMs = 0L
        // Example: if the SDK never becomes ready, the loop runs 75 times (75 × 200ms = 15000ms)
        // and then falls into the retry branch below.
        while (!PangleAdManager.isSdkReady() && waitedMs < SDK_READY_MAX_WAIT_MS) {
            delay(SDK_READY_POLL_MS)
            waitedMs += SDK_READY_POLL_MS
        }
        if (!PangleAdManager.isSdkReady()) {
            Log.w(TAG, "SDK not ready after ${waitedMs}ms, will retry")
            onFailed(null, "SDK not ready after ${waitedMs}ms")
            // The SDK is restarted before the retry delay. After the delay, loadGeneration++
            // relaunches this effect, which waits again from zero.
            PangleAdManager.start(context)
            delay(LOAD_RETRY_DELAY_MS)
            if (!dismissedByUser) {
                loadGeneration++
            }
            return@LaunchedEffect
        }
        PangleAdManager.syncThemeStatus(context)

        // 2. 优先复用 keep-alive 中保留的广告
        val held = PangleExpressAdKeepAlive.take(requestId, codeId)
        // A kept ad comes first, so a screen that is entered again can show the ad it had before
        // instead of loading a new one.
        if (held != null) {
            Log.d(TAG, "using kept express ad: requestId=$requestId codeId=$codeId")
            bindHeldAd(held)
            return@LaunchedEffect
        }

        // 3. 其次使用预加载的广告
        val preloaded = PangleFeedAdPreloader.take(requestId, codeId)
        if (preloaded != null) {
            Log.d(TAG, "using preloaded express ad: requestId=$requestId codeId=$codeId")
            // bind takes its callbacks in this order: shown, dismissed, clicked. The shown
            // callback is deduplicated through reportedShown.
            preloaded.bind(
                {
                    if (!reportedShown) {
                        reportedShown = true
                        onShown()
                    }
                },
                {
                    Log.d(TAG, "SDK onAdDismiss (preloaded), closing ad")
                    coroutineScope.launch(Dispatchers.Main) {
                        dismissByUser()
                    }
                },
                onClicked,
            )
            // Storing the preloaded holder lets dispose and dismissByUser clear its callbacks
            // later.
            preloadedFeedAd = preloaded
            expressAd = preloaded.ad
            adView = preloaded.view
            isLoading = false
            // A preloaded ad already has its view, so onLoaded fires here instead of from
            // onRenderSuccess.
            if (!reportedLoaded) {
                reportedLoaded = true
                onLoaded()
            }
            onDisplayReadyChange(true)
            return@LaunchedEffect
        }

        // 4. 重新加载：Banner 高度按宽高比计算，Feed 高度交给 SDK 自适应（0）
        val adNative = TTAdSdk.getAdManager().createAdNative(context)
        // Example: a 400dp screen with ratio 2 asks for a 320×160dp banner; a feed asks for 364×0
        // and leaves the height to the SDK.
        val adSlot = AdSlot.Builder()
            .setCodeId(codeId)
            .setAdCount(1)
            .setExpressViewAcceptedSize(
                feedWidthDp,
                if (isBanner) feedWidthDp / resolvedBannerAspectRatio else 0f,
            )
            .setAdLoadType(TTAdLoadType.LOAD)
            .build()
        val listener = object : TTAdNative.NativeExpressAdListener {
            // A load error only ends loading. The retry watcher below then sees isLoading false
            // with no view and schedules the next attempt.
            override fun onError(code: Int, message: String?) {
                Log.w(TAG, "load $adType failed: code=$code msg=$message")
                onFailed(code, message)
                coroutineScope.launch(Dispatchers.Main.immediate) {
                    isLoading = false
                }
            }

            override fun onNativeExpressAdLoad(ads: MutableList<TTNativeExpressAd>?) {
                // Only the first ad is used, matching setAdCount(1). A null or empty list is
                // handled like a load error.
                val ad = ads?.firstOrNull()
                if (ad == null) {
                    onFailed(null, "no $adType ad returned")
                    coroutineScope.launch(Dispatchers.Main.immediate) {
                        isLoading = false
                    }
                    return
                }
                // The slide interval is set before rendering, and only for banners.
                if (isBanner) {
                    ad.setSlideIntervalTime(BANNER_SLIDE_INTERVAL_MS)
                }
                renderLoadedAd(ad)
            }
        }
        // The same slot and listener go to the banner or the feed loader, depending on adType.
        if (isBanner) {
            adNative.loadBannerExpressAd(adSlot, listener)
        } else {
            adNative.loadNativeExpressAd(adSlot, listener)
        }
    }

    // 加载结束但没有广告时，延迟后重新加载
    LaunchedEffect(codeId, isLoading, adView, dismissedByUser, loadGeneration) {
        if (dismissedByUser) return@LaunchedEffect
        if (isLoading && adView == null) return@LaunchedEffect
        if (isLoading || adView != null) return@LaunchedEffect
        delay(LOAD_RETRY_DELAY_MS)
        // Checked again after the suspension, so the reload happens only if the ad is still
        // missing and still wanted.
        if (!dismissedByUser && adView == null) {
            loadGeneration++
        }
    }

    // Runs when the ad leaves composition or codeId/requestId changes. Both outward flags are
    // reset first, so the parent is not left in the ready or pressed state.
    DisposableEffect(codeId, requestId) {
        onDispose {
            onDisplayReadyChange(false)
            onTouchActiveChange(false)
            // 未被关闭且已渲染的广告交给 keep-alive，重新进入时复用
            preloadedFeedAd?.clearCallbacks()
            // The current values are taken once, so the hold-or-destroy decision uses a single
            // consistent pair.
            val ad = expressAd
            val view = adView
            // Only an ad that was not dismissed and has a view is kept. An ad that loaded but
            // never rendered is destroyed.
            if (!dismissedByUser && ad != null && view != null) {
                PangleExpressAdKeepAlive.hold(
                    requestId, codeId, ad, view,
                    latestReportedLoadedState.value, latestReportedShownState.value,
                )
            } else {
                ad?.destroy()
            }
        }
    }

    // The confirm button hides the dialog and dismisses the ad. Tapping outside only hides the
    // dialog.
    if (showWhyDialog) {
        AlertDialog(
            onDismissRequest = { showWhyDialog = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        showWhyDialog = false
                        dismissByUser()
                    },
                ) {
                    Text("关闭广告")
                }
            },
            title = { Text("广告说明") },
            text = { Text("该内容为广告，可选择关闭。") },
        )
    }

    // A dismissed ad takes no space. The dialog above is still composed while showWhyDialog is
    // set.
    if (dismissedByUser) return

    // 没有渲染好的广告视图时不占位
    val renderedView = adView
        ?: return

    // A banner is centred at 80% of the width with square corners. A feed uses the caller's
    // modifier, 12dp rounded corners and a 0.5dp border.
    Box(
        modifier = if (isBanner) modifier.fillMaxWidth() else modifier,
        contentAlignment = if (isBanner) Alignment.Center else Alignment.TopStart,
    ) {
        Surface(
            modifier = Modifier
                .fillMaxWidth(if (isBanner) BANNER_MAX_WIDTH_FRACTION else 1f),
            shape = if (isBanner) RectangleShape else RoundedCornerShape(12.dp),
            color = Color.White,
            border = if (!isBanner) BorderStroke(0.5.dp, AdChromeBorder) else null,
        ) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .wrapContentHeight(),
            ) {
                // When a different ad view arrives, key recreates the AndroidView and its
                // container, so the factory attaches the new view.
                key(renderedView) {
                    AndroidView(
                        factory = { ctx ->
                            // Feed 容器上报按下/抬起，供外层处理滚动
                            val container = if (isBanner) {
                                FrameLayout(ctx)
                            } else {
                                // The feed container reports press state but does not consume the
                                // touch: every event still goes to super, so the ad remains
                                // clickable.
                                object : FrameLayout(ctx) {
                                    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
                                        when (ev.actionMasked) {
                                            MotionEvent.ACTION_DOWN -> onTouchActiveChange(true)
                                            MotionEvent.ACTION_UP,
                                            MotionEvent.ACTION_CANCEL -> onTouchActiveChange(false)
                                        }
                                        return super.dispatchTouchEvent(ev)
                                    }
                                }
                            }
                            container.layoutParams = ViewGroup.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT,
                            )
                            attachAdView(container, renderedView)
                            container
                        },
                        modifier = Modifier
                            .fillMaxWidth()
                            .wrapContentHeight(),
                        update = { container ->
                            val current = if (container.childCount > 0) container.getChildAt(0) else null
                            if (current !== renderedView) {
                                // The view is re-attached only when the container's first child is
                                // not this view, so recompositions do not remove and re-add it
                                // each time.
                                attachAdView(container, renderedView)
                            }
                        },
                    )
                }

                // The close button opens the explanation dialog instead of closing the ad
                // directly. The ad closes only when the dialog is confirmed.
                Box(
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .size(28.dp)
                        .background(AdOverlayBackground, RoundedCornerShape(AdOverlayCornerRadius))
                        .clickable { showWhyDialog = true },
                    contentAlignment = Alignment.Center,
                ) {
                    AppIcon(
                        AppIcons.Close, "关闭广告", Modifier.size(14.dp), AdOverlayTextColor,
                    )
                }

                // Ad label pinned to the bottom-right corner, drawn over the SDK view.
                Text(
                    text = "广告",
                    modifier = Modifier
                        .align(Alignment.BottomEnd)
                        .background(AdOverlayBackground, RoundedCornerShape(AdOverlayCornerRadius))
                        .padding(horizontal = 6.dp, vertical = 1.dp),
                    color = AdOverlayTextColor,
                    fontSize = 10.sp,
                    fontWeight = FontWeight.Medium,
                    fontFamily = wqyMicrohei,
                )
            }
        }
    }
}

/**
 * Idempotent: the first call sets dismissedByUser, and later calls from the dialog or a repeated
 * onAdDismiss return at once. Flags and outward callbacks are reset first. Then the preloaded
 * callbacks are cleared, the keep-alive entry for requestId is discarded, and the ad is destroyed
 * and its holders cleared, all before onDismiss runs.
 */
internal fun dismissByUser(
    onDisplayReadyChange: (Boolean) -> Unit,
    onTouchActiveChange: (Boolean) -> Unit,
    requestId: String?,
    onDismiss: () -> Unit,
    dismissedByUser: MutableState<Boolean>,
    isLoading: MutableState<Boolean>,
    preloadedFeedAd: MutableState<PangleFeedAdPreloader.PreloadedFeedAd?>,
    expressAd: MutableState<TTNativeExpressAd?>,
    adView: MutableState<View?>,
) {
    if (dismissedByUser.value) return
    dismissedByUser.value = true
    isLoading.value = false
    onDisplayReadyChange(false)
    onTouchActiveChange(false)
    preloadedFeedAd.value?.clearCallbacks()
    preloadedFeedAd.value = null
    PangleExpressAdKeepAlive.discard(requestId)
    expressAd.value?.destroy()
    expressAd.value = null
    adView.value = null
    onDismiss()
}

/**
 * Sets up a freshly loaded ad: swaps it into expressAd on the main thread, attaches its listener,
 * then starts rendering. The view reaches the UI only from onRenderSuccess, through
 * markRenderSuccess.
 */
internal fun renderLoadedAd(
    scope: CoroutineScope,
    dismissedByUser: MutableState<Boolean>,
    expressAd: MutableState<TTNativeExpressAd?>,
    onClicked: () -> Unit,
    onShown: () -> Unit,
    reportedShown: MutableState<Boolean>,
    onDisplayReadyChange: (Boolean) -> Unit,
    onTouchActiveChange: (Boolean) -> Unit,
    requestId: String?,
    onDismiss: () -> Unit,
    isLoading: MutableState<Boolean>,
    preloadedFeedAd: MutableState<PangleFeedAdPreloader.PreloadedFeedAd?>,
    adView: MutableState<View?>,
    onFailed: (Int?, String?) -> Unit,
    onLoaded: () -> Unit,
    reportedLoaded: MutableState<Boolean>,
    ad: TTNativeExpressAd,
) {
    // An ad that arrives after dismissal, or after the composition's scope has ended, has nowhere
    // to be shown, so it is destroyed immediately.
    if (dismissedByUser.value || !scope.isActive) {
        ad.destroy()
        return
    }
    // Any previous ad is destroyed before it is replaced. If the launch is cancelled before it
    // runs, the completion cause is non-null and the new ad is destroyed, so it is not left behind
    // unheld.
    scope.launch(Dispatchers.Main.immediate) {
        expressAd.value?.destroy()
        expressAd.value = ad
    }.invokeOnCompletion { cause ->
        if (cause != null) ad.destroy()
    }
    ad.setExpressInteractionListener(object : TTNativeExpressAd.AdInteractionListener {
        override fun onAdClicked(view: View?, type: Int) { onClicked() }

        override fun onAdShow(view: View?, type: Int) {
            if (!reportedShown.value) {
                reportedShown.value = true
                onShown()
            }
        }

        override fun onAdDismiss() {
            Log.d(TAG, "SDK onAdDismiss, closing ad")
            scope.launch(Dispatchers.Main) {
                dismissByUser(
                    onDisplayReadyChange = onDisplayReadyChange,
                    onTouchActiveChange = onTouchActiveChange,
                    requestId = requestId,
                    onDismiss = onDismiss,
                    dismissedByUser = dismissedByUser,
                    isLoading = isLoading,
                    preloadedFeedAd = preloadedFeedAd,
                    expressAd = expressAd,
                    adView = adView,
                )
            }
        }

        // A render failure is reported and ends loading, which lets the retry watcher schedule
        // another attempt.
        override fun onRenderFail(view: View?, msg: String?, code: Int) {
            Log.w(TAG, "onRenderFail: code=$code msg=$msg")
            onFailed(code, msg)
            scope.launch(Dispatchers.Main.immediate) {
                isLoading.value = false
            }
        }

        // onLoaded fires on the first successful render of this generation, not when the load
        // returns.
        override fun onRenderSuccess(view: View?, width: Float, height: Float) {
            Log.d(TAG, "onRenderSuccess: ${width}x$height")
            if (!reportedLoaded.value) {
                reportedLoaded.value = true
                onLoaded()
            }
            scope.launch(Dispatchers.Main.immediate) {
                // Publishing the view and ending loading are done by markRenderSuccess on the main
                // thread.
                markRenderSuccess(view, onDisplayReadyChange, adView, isLoading)
            }
        }
    })
    // render() is called only after the listener is set, so the render callbacks go to that
    // listener.
    ad.render()
}

// 把广告视图从旧父容器移出后放入 container，防止 "has a parent" 崩溃
private fun attachAdView(container: FrameLayout, renderedView: View) {
    // The container is cleared first, so it never holds two ad views.
    container.removeAllViews()
    (renderedView.parent as? ViewGroup)?.removeView(renderedView)
    container.addView(
        renderedView,
        FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.WRAP_CONTENT,
        ),
    )
}

/**
 * 预估 [PangleExpressFeedAd] 的卡片高度（dp）。
 *
 * - Banner：[resolveBannerWidthDp] / bannerAspectRatio（不大于 0 时按 2）
 * - Feed：(屏幕宽度 - 36，至少 200) × 150 / 300
 *
 * @param screenWidthDp 屏幕宽度（dp）
 * @param adType "banner" 或 "feed"
 * @param bannerAspectRatio Banner 宽高比（仅 banner 生效）
 * @return 预估卡片高度（dp）
 */
fun estimatePangleFeedCardHeightDp(
    screenWidthDp: Int,
    adType: String = "feed",
    bannerAspectRatio: Float = 2f,
): Float {
    // Example: a 400dp screen gives 364 × 150 / 300 = 182dp for a feed, and 320 / 2 = 160dp for a
    // banner with ratio 2. The widths use the same rules as the composable, so the reserved space
    // follows the size actually requested.
    val isBanner = adType == "banner"
    val effectiveWidthDp = if (isBanner) {
        resolveBannerWidthDp(screenWidthDp.toFloat())
    } else {
        (screenWidthDp - 36).coerceAtLeast(200).toFloat()
    }
    return if (isBanner) {
        val aspectRatio = bannerAspectRatio.takeIf { it > 0f } ?: 2f
        effectiveWidthDp / aspectRatio
    } else {
        effectiveWidthDp * FEED_ESTIMATED_HEIGHT_RATIO / FEED_WIDTH_RATIO
    }
}
