/*
 * Draws an animated whale on a Canvas whose clock is advanced by a frame loop while the lifecycle
 * is at least STARTED. A tap starts a 0.9-second reaction and, part-way through, swaps to a random
 * different mood, saving it to ChatUiPreferenceStore. The starting mood comes from a debug
 * override or a random pick that avoids the stored last mood. When the system animator scale is
 * zero, time stays at 0 and reactions are not drawn.
 */
package sg.weltevio.next.ui.components

import android.content.Context
import android.content.Intent
import android.graphics.Paint
import android.provider.Settings
import android.text.TextPaint
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import kotlin.math.roundToInt
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import sg.weltevio.next.data.local.ChatUiPreferenceStore
import sg.weltevio.next.data.local.ThemeStore

const val EXTRA_DEBUG_GREETING_WHALE_MOOD = "greeting_whale_mood"

/**
 * The loop waits this long after each frame, so at 60 Hz the next frame caught is usually the
 * second one, giving roughly 30 redraws a second.
 */
private const val WHALE_FRAME_GAP_MS = 25L

fun applyDebugGreetingWhaleMoodExtra(context: Context, intent: Intent?) {
    // Returns without touching the store when the intent or the extra is absent.
    val moodId = intent?.getStringExtra(EXTRA_DEBUG_GREETING_WHALE_MOOD) ?: return
    // When byId finds no mood for the given id, null is passed to the store.
    ChatUiPreferenceStore(context.applicationContext).setDebugGreetingWhaleMood(
        WhaleMood.byId(moodId)?.id
    )
}

/**
 * Animated whale on the greeting hero. A tap plays a reaction and switches
 * to another random mood, which is remembered for the next launch.
 */
@Composable
fun GreetingWhale(modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val store = remember(context) { ChatUiPreferenceStore(context.applicationContext) }
    // Saved across recreation, so the random pick in initialWhaleMood is made once for the screen
    // rather than on each configuration change.
    val moodId = rememberSaveable { mutableStateOf(initialWhaleMood(store).id) }
    // seconds, from System.nanoTime()
    val time = remember { mutableDoubleStateOf(System.nanoTime() / 1_000_000_000.0) }
    // Stays set after the reaction ends; the draw step ignores it once progress passes 1.
    val reactionStart = remember { mutableStateOf<Double?>(null) }
    // Rechecked each time the lifecycle reaches STARTED, so a settings change shows up on return.
    val reduceMotion = remember { mutableStateOf(systemAnimationsOff(context)) }
    val sprites = remember { WhaleSprites() }
    val textPaint = remember {
        TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            textAlign = Paint.Align.CENTER
        }
    }
    val haptic = LocalHapticFeedback.current
    val scope = rememberCoroutineScope()
    val lifecycleOwner = LocalLifecycleOwner.current

    // first rendered mood → next launch's random pick
    LaunchedEffect(Unit) { store.setGreetingWhaleLastMood(moodId.value) }

    // the frame loop runs only while the lifecycle is at least STARTED
    LaunchedEffect(lifecycleOwner) {
        lifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
            reduceMotion.value = systemAnimationsOff(context)
            // With animations off no frames are requested, so time never advances.
            if (reduceMotion.value) return@repeatOnLifecycle
            while (true) {
                // Writing the state invalidates the Canvas, so each pass triggers one redraw.
                withFrameNanos { time.doubleValue = it / 1_000_000_000.0 }
                // frame gate
                delay(WHALE_FRAME_GAP_MS)
            }
        }
    }

    Canvas(
        modifier = modifier
            .aspectRatio(1.1818181f)
            .pointerInput(Unit) {
                detectTapGestures {
                    val now = System.nanoTime() / 1_000_000_000.0
                    // one tap reaction at a time
                    val start = reactionStart.value
                    // Taps within 0.9 s of the last reaction's start are dropped, so reactions
                    // never overlap.
                    if (start != null && now - start <= 0.9) return@detectTapGestures
                    if (ThemeStore.hapticEnabled.value) {
                        haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                    }
                    reactionStart.value = now
                    // Captured before the delay so the new mood avoids the one on screen at tap
                    // time.
                    val fromId = moodId.value
                    // the mood swap lands a bit past the middle of the reaction
                    scope.launch {
                        // 0.9 × 0.55 × 1000 = 495 ms after the tap.
                        delay((0.9 * 0.55 * 1000).roundToInt().toLong())
                        moodId.value = WhaleMood.random(avoiding = fromId).id
                        store.setGreetingWhaleLastMood(moodId.value)
                    }
                }
            },
    ) {
        // A fixed time of 0 freezes the pose when motion is reduced.
        val t = if (reduceMotion.value) 0.0 else time.doubleValue
        val boost = reactionStart.value?.takeIf { !reduceMotion.value }?.let {
            // For a reaction started at 10.0 s, a frame at 10.45 s gives progress 0.5; from 10.9 s
            // onward progress exceeds 1 and boost is null.
            val progress = (t - it) / 0.9
            if (progress in 0.0..1.0) progress else null
        }
        WhaleRenderer.draw(
            scope = this,
            mood = WhaleMood.byId(moodId.value) ?: WhaleMood.all[0],
            time = t,
            reaction = boost,
            sprites = sprites,
            emojiPaint = textPaint,
        )
    }
}

/** Debug mood if one is set, otherwise a random mood other than the last one shown. */
private fun initialWhaleMood(store: ChatUiPreferenceStore): WhaleMood =
    WhaleMood.byId(store.getDebugGreetingWhaleMood())
        ?: WhaleMood.random(avoiding = store.getGreetingWhaleLastMood())

/** True when the system animator duration scale is zero. */
private fun systemAnimationsOff(context: Context): Boolean =
    Settings.Global.getFloat(
        context.contentResolver,
        Settings.Global.ANIMATOR_DURATION_SCALE,
        1f,
    ) == 0f
