/*
 * Shows a full-screen Pangle splash ad for one session. A background-coloured brand cover, a skip
 * button and an ad label are layered over a FrameLayout that receives the SDK view. The launch
 * effect waits for that container, starts the SDK and polls up to 3s for readiness, then loads
 * with a 3.5s timeout through PangleSplashAdLoadListener. The listener gets the same holders that
 * finishAdWithMinimumBrandHold uses. All state is remembered per sessionId, so a new session
 * starts with a fresh request id and fresh flags, and disposal goes through
 * SplashAdDisposableEffect.
 */
package sg.weltevio.next.ads

import android.widget.FrameLayout
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.bytedance.sdk.openadsdk.AdSlot
import com.bytedance.sdk.openadsdk.CSJSplashAd
import com.bytedance.sdk.openadsdk.TTAdLoadType
import com.bytedance.sdk.openadsdk.TTAdSdk
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import sg.weltevio.next.data.model.MembershipEntrySource
import sg.weltevio.next.ui.screens.ProActivity
import sg.weltevio.next.ui.theme.wqyMicrohei

/**
 * Content slots for the three buttons, title and body of the dialog at the end of this file.
 */
private val splashAdLambda1: @Composable (RowScope.() -> Unit) = l@{
    Text("开通 Pro", fontWeight = FontWeight.Medium, fontFamily = wqyMicrohei)
}

private val splashAdLambda2: @Composable (RowScope.() -> Unit) = l@{
    Text("关闭广告", fontFamily = wqyMicrohei)
}

private val splashAdLambda3: @Composable (RowScope.() -> Unit) = l@{
    Text("我知道了", fontFamily = wqyMicrohei)
}

private val splashAdLambda4: @Composable (() -> Unit) = l@{
    Text("关于你看到的广告", fontWeight = FontWeight.Medium, fontFamily = wqyMicrohei)
}

private val splashAdLambda5: @Composable (() -> Unit) = l@{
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

/** Load timeout handed to the SDK, in ms. */
private const val SPLASH_LOAD_TIMEOUT_MS = 3_500
/**
 * Example: 3000 / 100 allows at most 30 polls before the splash gives up on the SDK.
 */
private const val SDK_READY_MAX_WAIT_MS = 3_000L
private const val SDK_READY_POLL_MS = 100L
private val AdLabelBackground = Color(0x66000000)

/**
 * Full-screen splash ad drawn over the app while [SplashAdGate.isShowing]. Each [sessionId] loads
 * one ad into a plain container; until the ad shows, and after a failure, the brand layer covers
 * it. Every way out (ad closed, failure, skip, the "why" dialog) ends in
 * [finishAdWithMinimumBrandHold], which calls [SplashAdGate.markFinished].
 */
@Composable
fun SplashAdScreen(sessionId: Int) {
    val context = LocalContext.current
    val configuration = LocalConfiguration.current
    val scope = rememberCoroutineScope()

    // Created once per sessionId, so the failure event and the load listener report under the same
    // request id.
    val requestId = remember(sessionId) { AdTracker.newRequestId() }
    val codeId = remember(sessionId) { PangleAdManager.getSplashCodeId() }
    // Time the brand cover first appeared. The finish path and the listener use it as the starting
    // point of the minimum brand hold.
    val brandShownAtMs = remember(sessionId) { System.currentTimeMillis() }
    val finished = remember(sessionId) { mutableStateOf(false) }
    val adResolved = remember(sessionId) { mutableStateOf(false) }
    val showFallbackImage = remember(sessionId) { mutableStateOf(false) }
    val showSkipButton = remember(sessionId) { mutableStateOf(true) }
    val adContainer = remember(sessionId) { mutableStateOf<FrameLayout?>(null) }
    val splashAd = remember(sessionId) { mutableStateOf<CSJSplashAd?>(null) }
    var showWhyDialog by remember(sessionId) { mutableStateOf(false) }

    // Every exit path calls this. It forwards to finishAdWithMinimumBrandHold with
    // SplashAdGate::markFinished as the final callback.
    fun finish() = finishAdWithMinimumBrandHold(
        brandShownAtMs = brandShownAtMs,
        scope = scope,
        finished = finished,
        onFinished = SplashAdGate::markFinished,
        showSkipButton = showSkipButton,
        adContainer = adContainer,
        splashAd = splashAd,
    )

    // SplashAdDisposableEffect receives the container and ad holders when the session's screen is
    // disposed.
    DisposableEffect(sessionId) {
        SplashAdDisposableEffect(adContainer, splashAd)
    }

    LaunchedEffect(sessionId) {
        // Suspends until the AndroidView factory has created the container, because the load
        // listener needs it to place the ad.
        val container = snapshotFlow { adContainer.value }.filterNotNull().first()
        // On a cold start the SDK may still be starting; without it in time, the brand stays and
        // the splash ends.
        PangleAdManager.start(context)
        // Example: with the SDK never ready, the loop stops after 30 × 100ms = 3000ms.
        var waitedMs = 0L
        while (!PangleAdManager.isSdkReady() && waitedMs < SDK_READY_MAX_WAIT_MS) {
            delay(SDK_READY_POLL_MS)
            waitedMs += SDK_READY_POLL_MS
        }
        // The failure is tracked with stage sdk_not_ready, the brand layer is kept, and the splash
        // ends without a load.
        if (!PangleAdManager.isSdkReady()) {
            PangleSplashAdTracker.trackSplash(
                requestId = requestId,
                codeId = codeId,
                event = AdTracker.EVENT_FAILED,
                extra = mapOf("stage" to "sdk_not_ready"),
            )
            showFallbackImage.value = true
            finish()
            return@LaunchedEffect
        }
        PangleAdManager.syncThemeStatus(context)
        // Requests an ad sized to the whole screen in dp.
        val adSlot = AdSlot.Builder()
            .setCodeId(codeId)
            .setExpressViewAcceptedSize(
                configuration.screenWidthDp.toFloat(),
                configuration.screenHeightDp.toFloat(),
            )
            .setAdLoadType(TTAdLoadType.LOAD)
            .build()
        // The timeout of 3500ms goes to the SDK. Results come back through the listener, not
        // through this coroutine.
        TTAdSdk.getAdManager().createAdNative(context).loadSplashAd(
            adSlot,
            PangleSplashAdLoadListener(
                loadStartedAtMs = System.currentTimeMillis(),
                requestId = requestId,
                codeId = codeId,
                adResolved = adResolved,
                showFallbackImage = showFallbackImage,
                brandShownAtMs = brandShownAtMs,
                scope = scope,
                finished = finished,
                onFinished = SplashAdGate::markFinished,
                showSkipButton = showSkipButton,
                adContainer = adContainer,
                splashAd = splashAd,
                container = container,
            ),
            SPLASH_LOAD_TIMEOUT_MS,
        )
    }

    // Layers from bottom to top: the ad container, the brand cover, the skip button and the ad
    // label.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background),
    ) {
        AndroidView(
            factory = { ctx -> FrameLayout(ctx).also { adContainer.value = it } },
            modifier = Modifier.fillMaxSize(),
        )

        // Brand layer: over the container until the ad shows, and again once it failed.
        if (showFallbackImage.value || !adResolved.value) {
            // Opaque cover in the background colour, which hides the container until the ad
            // resolves, or again after a failure.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(MaterialTheme.colorScheme.background),
            )
        }

        // Skip is offered only while the ad is unresolved and showSkipButton is still set.
        if (showSkipButton.value && !adResolved.value) {
            TextButton(
                onClick = { finish() },
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .statusBarsPadding()
                    .padding(12.dp),
            ) {
                Text("跳过", fontFamily = wqyMicrohei)
            }
        }

        // The label shows only while a resolved ad is on screen and the splash has not finished.
        // Tapping it opens the dialog.
        if (adResolved.value && !showFallbackImage.value && !finished.value) {
            Text(
                text = "广告",
                modifier = Modifier
                    .align(Alignment.BottomStart)
                    .navigationBarsPadding()
                    .padding(16.dp)
                    .background(AdLabelBackground, RoundedCornerShape(4.dp))
                    .clickable { showWhyDialog = true }
                    .padding(horizontal = 8.dp, vertical = 2.dp),
                color = Color.White,
                fontSize = 12.sp,
                fontFamily = wqyMicrohei,
            )
        }
    }

    // Opening Pro launches ProActivity and then ends the splash. The close-ad button ends the
    // splash. The third button only hides the dialog.
    if (showWhyDialog) {
        AlertDialog(
            onDismissRequest = { showWhyDialog = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        showWhyDialog = false
                        ProActivity.open(context, MembershipEntrySource.SPLASH_AD)
                        finish()
                    },
                    content = splashAdLambda1,
                )
            },
            dismissButton = {
                Row {
                    TextButton(
                        onClick = {
                            showWhyDialog = false
                            finish()
                        },
                        content = splashAdLambda2,
                    )
                    TextButton(onClick = { showWhyDialog = false }, content = splashAdLambda3)
                }
            },
            title = splashAdLambda4,
            text = splashAdLambda5,
        )
    }
}
