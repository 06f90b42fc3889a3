/*
 * Provides three voice-chat UI pieces: a hold-to-record button, a recording overlay and a playable
 * voice message bubble. The button only reports gestures through its callbacks, and the caller
 * passes recording and cancel state back in as isRecording and isCancelling. The overlay is fed
 * the elapsed duration and current amplitude and keeps its own rolling history of 28 bar levels.
 * The bubble compares its oid with ChatVoicePlayer's playingOid and loadingOid, and shows either a
 * spinner or a wave icon whose arcs light up in turn while playing.
 */
@file:OptIn(androidx.compose.foundation.ExperimentalFoundationApi::class)

package sg.weltevio.next.ui.components

import android.util.Log
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.input.pointer.changedToUpIgnoreConsumed
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import kotlin.math.roundToInt

@Composable
fun HoldToRecordButton(
    enabled: Boolean,
    onStart: () -> Boolean,
    onCancelChanged: (Boolean) -> Unit,
    onFinish: (Boolean) -> Unit,
    color: Color = MaterialTheme.colorScheme.onSurface,
    isRecording: Boolean = false,
    isCancelling: Boolean = false,
    modifier: Modifier = Modifier
) {
    // The pointerInput block restarts only when enabled changes, so these wrappers let a running
    // gesture call the latest lambdas instead of the ones captured when the block started.
    val updatedOnStart by rememberUpdatedState(onStart)
    val updatedOnFinish by rememberUpdatedState(onFinish)
    val updatedOnCancelChanged by rememberUpdatedState(onCancelChanged)
    Box(
        modifier = modifier
            .height(42.dp)
            .pointerInput(enabled) {
                // When disabled, the block returns without reading any gestures; a change to
                // enabled restarts it.
                if (!enabled) return@pointerInput
                awaitEachGesture {
                    // With requireUnconsumed = false, a press already consumed by a parent still
                    // starts a recording, and consuming it keeps other handlers from reacting.
                    val down = awaitFirstDown(requireUnconsumed = false)
                    down.consume()
                    val startY = down.position.y
                    // Sliding up more than this distance marks the recording as cancelled.
                    val cancelThresholdPx = 60.dp.toPx()
                    Log.d("ChatVoice", "hold down")
                    val accepted = updatedOnStart()
                    Log.d("ChatVoice", "hold start accepted=$accepted")
                    // If onStart returns false, the gesture ends here and neither onCancelChanged
                    // nor onFinish is called for this press.
                    if (!accepted) return@awaitEachGesture
                    var cancelled = false
                    while (true) {
                        val event = awaitPointerEvent()
                        // If an event no longer contains the tracked pointer id, the recording is
                        // finished as cancelled.
                        val change = event.changes.firstOrNull { it.id == down.id } ?: run {
                            Log.d("ChatVoice", "hold pointer lost -> cancel")
                            updatedOnFinish(true)
                            return@awaitEachGesture
                        }
                        // Cancel is judged from the current position against the start, so sliding
                        // back down clears it again. For example, at density 2.5 the threshold is
                        // 150px, so a press starting at y = 500 counts as cancelled once y drops
                        // below 350.
                        val nextCancelled = change.position.y < startY - cancelThresholdPx
                        // onCancelChanged fires only when the state flips, not on every move
                        // event.
                        if (nextCancelled != cancelled) {
                            cancelled = nextCancelled
                            updatedOnCancelChanged(cancelled)
                        }
                        // The release is checked after the cancel update, so the last movement
                        // before lifting decides whether the recording is sent or cancelled.
                        if (change.changedToUpIgnoreConsumed()) {
                            change.consume()
                            Log.d("ChatVoice", "hold up cancelled=$cancelled")
                            updatedOnFinish(cancelled)
                            return@awaitEachGesture
                        }
                        // Every move is consumed so that scrolling parents do not take over the
                        // drag while recording.
                        change.consume()
                    }
                }
            },
        contentAlignment = Alignment.Center
    ) {
        // The label comes from the caller's isRecording and isCancelling, not from the local
        // cancelled flag, so it changes only when the caller passes new values.
        Text(
            text = when {
                !isRecording -> "按住 说话"
                isCancelling -> "松开 取消"
                else -> "松开 发送"
            },
            color = if (isCancelling) Color.Red else color,
            fontSize = 15.sp,
            fontWeight = FontWeight.Medium
        )
    }
}

@Composable
fun VoiceRecordingOverlay(
    durationMs: Long,
    amplitude: Float,
    cancelled: Boolean,
    maxSeconds: Int = 20
) {
    // Holds a fixed history of 28 levels, starting silent, with the oldest value on the left.
    val levels = remember { mutableStateListOf(*Array(28) { 0f }) }
    // Each change to durationMs or amplitude shifts in exactly one new sample, so how fast the
    // bars scroll follows how often the caller updates these values.
    LaunchedEffect(durationMs, amplitude) {
        if (levels.isNotEmpty()) {
            levels.removeAt(0)
            levels.add(amplitude.coerceIn(0f, 1f))
        }
    }

    // Example: 12345 ms gives 123 tenths, shown as "12.3s".
    val tenths = (durationMs / 100L).toInt()
    val durationText = "${tenths / 10}.${tenths % 10}s"
    // Integer division truncates. With maxSeconds 20 and 16900 ms, remain is 4 until 17000 ms, and
    // it is clamped to 0 once the limit is passed.
    val remain = maxOf(0, maxSeconds - (durationMs / 1000L).toInt())

    Surface(
        shape = RoundedCornerShape(18.dp),
        color = Color.Black.copy(alpha = 0.78f),
        shadowElevation = 8.dp
    ) {
        Column(
            modifier = Modifier.padding(horizontal = 28.dp, vertical = 22.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            Row(
                modifier = Modifier.height(36.dp),
                horizontalArrangement = Arrangement.spacedBy(3.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                levels.forEach { level ->
                    val barHeight = maxOf(3.dp, (level * 34f).dp)
                    Box(
                        modifier = Modifier
                            .width(3.dp)
                            .height(barHeight)
                            .background(
                                color = if (cancelled) Color.Red.copy(alpha = 0.7f) else Color.White.copy(alpha = 0.9f),
                                shape = RoundedCornerShape(50)
                            )
                    )
                }
            }
            Text(
                text = if (cancelled) "松开取消" else "$durationText  ·  上滑取消",
                color = if (cancelled) Color.Red else Color.White.copy(alpha = 0.85f),
                fontSize = 13.sp
            )
            // The countdown shows only in the last five seconds and is hidden while the gesture is
            // in the cancel zone.
            if (!cancelled && remain <= 5) {
                Text(
                    text = "还可以说 $remain 秒",
                    color = Color(0xFFFF9800),
                    fontSize = 11.sp
                )
            }
        }
    }
}

@Composable
fun VoiceMessageBubble(
    oid: String,
    audioPath: String?,
    durationMs: Long,
    isMine: Boolean,
    onPlay: () -> Unit,
    onLongClick: (() -> Unit)? = null
) {
    val isPlaying = ChatVoicePlayer.playingOid == oid
    val isLoading = ChatVoicePlayer.loadingOid == oid
    // Rounds to the nearest second with a minimum of 1. For example, 400 ms rounds to 0 and
    // becomes 1, and 2500 ms rounds to 3.
    val seconds = (durationMs / 1000f).roundToInt().coerceAtLeast(1)
    // The bubble grows 4.5dp per second up to 30 seconds: 1 s gives 92.5dp, and 30 s or more gives
    // 223dp.
    val widthDp = (88 + seconds.coerceAtMost(30) * 4.5f).dp
    val shape = RoundedCornerShape(18.dp)
    val background = when {
        isMine -> MaterialTheme.colorScheme.primary
        else -> MaterialTheme.colorScheme.surfaceVariant
    }
    val contentColor = if (isMine) Color.White else MaterialTheme.colorScheme.onSurface
    Row(
        modifier = Modifier
            .width(widthDp)
            .clip(shape)
            .background(background)
            .combinedClickable(
                role = Role.Button,
                onLongClick = onLongClick,
                onClick = {
                    Log.i("ChatVoice", "bubble click oid=$oid audioPath=$audioPath")
                    onPlay()
                }
            )
            .padding(horizontal = 14.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // For the user's own messages, the spacer comes first to push the content right, and the
        // wave is drawn mirrored so it points inward.
        if (isMine) {
            Spacer(Modifier.weight(1f))
            VoiceDurationText(seconds, contentColor)
            VoiceWaveOrLoading(isLoading, isPlaying, contentColor, faceRight = false)
        } else {
            VoiceWaveOrLoading(isLoading, isPlaying, contentColor, faceRight = true)
            VoiceDurationText(seconds, contentColor)
            Spacer(Modifier.weight(1f))
        }
    }
}

@Composable
private fun VoiceDurationText(seconds: Int, color: Color) {
    // Tabular figures keep every digit the same width, so the text does not shift as numbers
    // change.
    Text(
        text = "$seconds″",
        color = color,
        style = TextStyle(
            fontSize = 15.sp,
            fontFeatureSettings = "tnum"
        ),
        maxLines = 1
    )
}

@Composable
private fun VoiceWaveOrLoading(
    isLoading: Boolean,
    isPlaying: Boolean,
    color: Color,
    faceRight: Boolean
) {
    if (isLoading) {
        // The spinner box is the same 16x22dp as the wave icon, so switching between them does not
        // move the layout.
        Box(modifier = Modifier.size(16.dp, 22.dp), contentAlignment = Alignment.Center) {
            CircularProgressIndicator(
                modifier = Modifier.size(16.dp),
                color = color,
                strokeWidth = 1.5.dp
            )
        }
    } else {
        VoiceWaveIcon(color = color, isAnimating = isPlaying, faceRight = faceRight)
    }
}

@Composable
private fun VoiceWaveIcon(
    color: Color,
    isAnimating: Boolean,
    faceRight: Boolean,
    modifier: Modifier = Modifier
) {
    // Phase 2 is the idle value; because paths with index up to the phase are drawn, it shows all
    // three arcs.
    val phase = remember { mutableIntStateOf(2) }
    // Keyed on isAnimating, so the loop is cancelled when playback stops. While playing, the phase
    // cycles 0, 1, 2 every 350 ms, showing one, two, then three arcs.
    LaunchedEffect(isAnimating) {
        if (!isAnimating) {
            phase.intValue = 2
            return@LaunchedEffect
        }
        phase.intValue = 0
        while (true) {
            delay(350)
            phase.intValue = (phase.intValue + 1) % 3
        }
    }
    // The path strings are parsed once and reused on every draw.
    val paths = remember {
        VOICE_WAVE_PATHS.map { pathData ->
            PathParser().parsePathString(pathData).toPath()
        }
    }
    // A scaleX of -1 mirrors the icon horizontally when faceRight is false.
    Canvas(
        modifier = modifier
            .size(width = 16.dp, height = 22.dp)
            .graphicsLayer { scaleX = if (faceRight) 1f else -1f },
        onDraw = {
            // Map the region of the wave paths onto the canvas bounds.
            val sx = size.width / 8.4f
            val sy = size.height / 11.8f
            val tx = sx * -7.3f
            val ty = sy * -6.1f
            withTransform(
                {
                    // Translating and then scaling maps a path x to tx + x*sx, so path x 7.3 lands
                    // at the left edge and x 15.7 lands at the right edge; y works the same way
                    // from 6.1 to 17.9.
                    translate(left = tx, top = ty)
                    scale(scaleX = sx, scaleY = sy, pivot = Offset.Zero)
                }
            ) {
                // Reading phase.intValue inside onDraw means each phase step only triggers a
                // redraw, not a recomposition.
                paths.forEachIndexed { i, path ->
                    if (!isAnimating || i <= phase.intValue) {
                        drawPath(path = path, color = color)
                    }
                }
            }
        }
    )
}

private const val SAMPLE_RATE = 16000
private const val START_TIMEOUT_MS = 2000L
private const val VOICE_TAG = "ChatVoice"

/**
 * The list index is what the phase compares against, so this order sets which arcs appear at each
 * animation step.
 */
private val VOICE_WAVE_PATHS = listOf(
    "M9.198 13.698L7.5 12l1.697-1.697c.434.434.703 1.034.703 1.697s-.269 1.263-.703 1.697z",
    "M10.328 14.828A3.98 3.98 0 0 0 11.5 12a3.98 3.98 0 0 0-1.172-2.828l.849-.849A5.18 5.18 0 0 1 12.7 12a5.18 5.18 0 0 1-1.523 3.677z",
    "M12.308 16.808A6.77 6.77 0 0 0 14.3 12c0-1.83-.724-3.54-1.992-4.808l.849-.849A7.98 7.98 0 0 1 15.5 12c0 2.21-.895 4.21-2.343 5.657z"
)
