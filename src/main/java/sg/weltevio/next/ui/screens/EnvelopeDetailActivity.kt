/*
 * Opens a full-screen envelope page that grows out of an on-screen source rectangle, shows a
 * diary's moments, and shrinks back into that rectangle when it closes. The activity reads its
 * inputs from a session kept in EnvelopeDetailSessionStore under the id that createIntent passes,
 * falling back to plain intent extras, and hands them to EnvelopeDetailContent. That composable
 * drives one Animatable from 0 to 1 to open and back to 0 to close, and draws both the page and an
 * envelope visual from that value. When the close ends it reports the read moment oids through
 * onFinish, which the activity turns into a RESULT_OK intent before finishing with no window
 * animation and removing the stored session.
 */
package sg.weltevio.next.ui.screens

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.core.view.WindowCompat
import androidx.lifecycle.lifecycleScope
import kotlin.math.roundToInt
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import sg.weltevio.next.NextApplication
import sg.weltevio.next.domain.model.Moment
import sg.weltevio.next.ui.components.EnvelopeTransitionVisual
import sg.weltevio.next.ui.screens.onboarding.OnboardingTour
import sg.weltevio.next.ui.screens.onboarding.OnboardingTourOverlay
import sg.weltevio.next.ui.theme.NextApkTheme

class EnvelopeDetailActivity : ComponentActivity() {

    /**
     * Id of the entry in EnvelopeDetailSessionStore; every finish path and a finishing onDestroy
     * remove that entry.
     */
    private var sessionId: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        sessionId = intent.getStringExtra(EXTRA_SESSION_ID)
        // A session kept in the store takes precedence over the intent extras.
        val nativeSession = EnvelopeDetailSessionStore.get(sessionId)
        // The unfold plays only on a first creation with a stored session; a recreated activity,
        // or one opened from extras alone, shows the page already open.
        val shouldAnimateFromSource = savedInstanceState == null && nativeSession != null
        val diaryOid = nativeSession?.diaryOid ?: intent.getStringExtra(EXTRA_DIARY_OID)
        val initialMomentOid = nativeSession?.initialMoment?.oid ?: intent.getStringExtra(EXTRA_INITIAL_MOMENT_OID)
        // Both ids are required; without them the activity ends at once and drops its stored
        // session.
        if (diaryOid.isNullOrBlank() || initialMomentOid.isNullOrBlank()) {
            finishWithoutAnimation()
            return
        }

        // Transparent, undimmed window drawn behind the system bars, so the screen beneath stays
        // visible around the growing page and content coordinates start at the screen's top-left,
        // like the source rectangle's.
        window.setBackgroundDrawable(ColorDrawable(android.graphics.Color.TRANSPARENT))
        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        WindowCompat.setDecorFitsSystemWindows(window, false)

        val sourceLeftOnScreen = nativeSession?.sourceLeftOnScreen
            ?: intent.getFloatExtra(EXTRA_SOURCE_LEFT, 0f)
        val sourceTopOnScreen = nativeSession?.sourceTopOnScreen
            ?: intent.getFloatExtra(EXTRA_SOURCE_TOP, 0f)
        // Width and height default to 1 rather than 0, so the origin is never an empty rectangle.
        val sourceWidth = nativeSession?.sourceWidth
            ?: intent.getFloatExtra(EXTRA_SOURCE_WIDTH, 1f)
        val sourceHeight = nativeSession?.sourceHeight
            ?: intent.getFloatExtra(EXTRA_SOURCE_HEIGHT, 1f)
        val envelopeBrief = nativeSession?.envelopeBrief ?: intent.getStringExtra(EXTRA_ENVELOPE_BRIEF).orEmpty()
        val envelopeColor = nativeSession?.envelopeColorArgb ?: intent.getIntExtra(EXTRA_ENVELOPE_COLOR, android.graphics.Color.WHITE)
        val envelopeCount = nativeSession?.envelopeCount ?: intent.getIntExtra(EXTRA_ENVELOPE_COUNT, 1)
        val app = application as NextApplication

        setContent {
            NextApkTheme {
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
                    EnvelopeDetailContent(
                        diaryOid = diaryOid,
                        initialMomentOid = initialMomentOid,
                        moments = nativeSession?.moments.orEmpty(),
                        application = app,
                        originX = sourceLeftOnScreen,
                        originY = sourceTopOnScreen,
                        originWidth = sourceWidth,
                        originHeight = sourceHeight,
                        envelopeLabel = envelopeBrief,
                        envelopeColor = envelopeColor,
                        envelopeIndex = envelopeCount,
                        animateFromSource = shouldAnimateFromSource,
                        onMomentAction = { moment, isLiked ->
                            lifecycleScope.launch {
                                // Runs in lifecycleScope, so a pending update is cancelled if the
                                // activity is destroyed.
                                app.diaryRepository.updateMomentLikeStatus(moment.oid, isLiked)
                            }
                        },
                        onNavigate = { userOid ->
                            UserProfileActivity.open(this@EnvelopeDetailActivity, userOid)
                        },
                        onFinish = { readMomentOids, isAllRead ->
                            setResult(
                                Activity.RESULT_OK,
                                Intent()
                                    .putExtra(EXTRA_DIARY_OID, diaryOid)
                                    .putStringArrayListExtra(EXTRA_READ_MOMENT_OIDS, ArrayList(readMomentOids))
                                    .putExtra(EXTRA_ALL_READ, isAllRead)
                                    .putExtra(EXTRA_IS_PULL, diaryOid == "PULL")
                            )
                            finishAfterScaleDown()
                        }
                    )
                    // Composed after the content in the same Box, so the tour overlay draws on top
                    // of the page and the envelope.
                    OnboardingTourOverlay(true)
                }
            }
        }
    }

    override fun onDestroy() {
        // Only a real finish removes the session; on a configuration change the new instance reads
        // the same session id from its intent and finds the entry again.
        if (isFinishing) EnvelopeDetailSessionStore.remove(sessionId)
        super.onDestroy()
    }

    /**
     * Called once the composable's reverse animation has ended; overridePendingTransition(0, 0)
     * keeps a system exit animation from playing on top of it.
     */
    fun finishAfterScaleDown() {
        EnvelopeDetailSessionStore.remove(sessionId)
        @Suppress("DEPRECATION")
        super.finish()
        @Suppress("DEPRECATION")
        overridePendingTransition(0, 0)
    }

    /**
     * Used when the required ids are missing; it takes the same steps as finishAfterScaleDown,
     * before any content is composed.
     */
    private fun finishWithoutAnimation() {
        EnvelopeDetailSessionStore.remove(sessionId)
        @Suppress("DEPRECATION")
        super.finish()
        @Suppress("DEPRECATION")
        overridePendingTransition(0, 0)
    }

    companion object {
        const val EXTRA_READ_MOMENT_OIDS = "envelope_read_moment_oids"
        const val EXTRA_ALL_READ = "envelope_all_read"
        const val EXTRA_DIARY_OID = "envelope_diary_oid"
        const val EXTRA_IS_PULL = "envelope_is_pull"
        private const val EXTRA_SESSION_ID = "envelope_session_id"
        private const val EXTRA_INITIAL_MOMENT_OID = "envelope_initial_moment_oid"
        private const val EXTRA_SOURCE_LEFT = "envelope_source_left"
        private const val EXTRA_SOURCE_TOP = "envelope_source_top"
        private const val EXTRA_SOURCE_WIDTH = "envelope_source_width"
        private const val EXTRA_SOURCE_HEIGHT = "envelope_source_height"
        private const val EXTRA_ENVELOPE_BRIEF = "envelope_brief"
        private const val EXTRA_ENVELOPE_COLOR = "envelope_color"
        private const val EXTRA_ENVELOPE_COUNT = "envelope_count"

        /**
         * Stores the whole session and also copies its scalar fields into extras, so the activity
         * can still open if the store has no entry for the id. The moments list travels only
         * through the store; without it, the page loads them from the repository.
         */
        internal fun createIntent(context: Context, session: EnvelopeDetailSession): Intent {
            val id = EnvelopeDetailSessionStore.put(session)
            return Intent(context, EnvelopeDetailActivity::class.java)
                .putExtra(EXTRA_SESSION_ID, id)
                .putExtra(EXTRA_DIARY_OID, session.diaryOid)
                .putExtra(EXTRA_INITIAL_MOMENT_OID, session.initialMoment.oid)
                .putExtra(EXTRA_SOURCE_LEFT, session.sourceLeftOnScreen)
                .putExtra(EXTRA_SOURCE_TOP, session.sourceTopOnScreen)
                .putExtra(EXTRA_SOURCE_WIDTH, session.sourceWidth)
                .putExtra(EXTRA_SOURCE_HEIGHT, session.sourceHeight)
                .putExtra(EXTRA_ENVELOPE_BRIEF, session.envelopeBrief)
                .putExtra(EXTRA_ENVELOPE_COLOR, session.envelopeColorArgb)
                .putExtra(EXTRA_ENVELOPE_COUNT, session.envelopeCount)
        }

        /**
         * Removes the stored session named by this intent's session id, the same entry the
         * activity removes when it finishes.
         */
        internal fun discardIntent(intent: Intent) {
            EnvelopeDetailSessionStore.remove(intent.getStringExtra(EXTRA_SESSION_ID))
        }
    }
}

/**
 * Owns the open and close transition and the read-tracking around MomentDetailScreen.
 * transitionProgress is the single driver: 0 is the closed envelope at the source rectangle and 1
 * is the full page. pageSize must be measured before anything is drawn or animated, and once
 * closing is set the reverse transition runs and ends in onFinish.
 */
@Composable
private fun EnvelopeDetailContent(
    diaryOid: String,
    initialMomentOid: String,
    moments: List<Moment>,
    application: NextApplication,
    originX: Float,
    originY: Float,
    originWidth: Float,
    originHeight: Float,
    envelopeLabel: String,
    envelopeColor: Int,
    envelopeIndex: Int,
    animateFromSource: Boolean,
    onMomentAction: (Moment, Boolean) -> Unit,
    onNavigate: (String) -> Unit,
    onFinish: (Set<String>, Boolean) -> Unit
) {
    val density = LocalDensity.current
    // Distinct by oid, keeping the original order.
    var shownMoments by remember(initialMomentOid) {
        // Keyed on initialMomentOid, so a different initial moment rebuilds the list from the
        // moments handed in.
        mutableStateOf(moments.distinctBy { it.oid })
    }
    // Moments the reader has paged past; reported when the envelope closes.
    var readMomentOids by remember { mutableStateOf(emptySet<String>()) }
    // Set by the detail screen while its refill is active.
    var refillActive by remember { mutableStateOf(false) }
    // Set by requestClose or by an empty load; it triggers the reverse transition.
    var closing by remember { mutableStateOf(false) }

    var pageSize by remember { mutableStateOf(IntSize.Zero) }
    // Cleared after the close animation, so the page leaves composition before onFinish runs.
    var detailComposed by remember { mutableStateOf(true) }
    // Touch input stays off until the unfold finishes.
    var interactionEnabled by remember { mutableStateOf(!animateFromSource) }
    var transitionVisualVisible by remember {
        mutableStateOf(animateFromSource)
    }
    val transitionProgress = remember {
        // Without the unfold the page starts at 1, fully open.
        Animatable(if (animateFromSource) 0f else 1f)
    }

    // Nothing was handed in: load this diary's moments from the repository.
    LaunchedEffect(diaryOid, shownMoments.isEmpty()) {
        if (shownMoments.isNotEmpty()) return@LaunchedEffect
        // Takes only the first emission of the repository flow; later changes don't reach this
        // list.
        val all = application.diaryRepository.allMoments.first()
        shownMoments = all.filter { it.diary_oid == diaryOid }.distinctBy { it.oid }
        // Still nothing to show: close the page.
        if (shownMoments.isEmpty()) closing = true
    }

    // Start the unfold in a fresh frame so the closed envelope can be present
    // before the page expands from it.
    LaunchedEffect(pageSize, animateFromSource) {
        // The transform needs the measured page size, so the unfold waits until onSizeChanged
        // reports a non-zero size; it doesn't start once closing is set.
        if (!animateFromSource || pageSize == IntSize.Zero || closing) return@LaunchedEffect
        transitionProgress.snapTo(0f)
        // Waits one frame with progress at 0, so the closed envelope is drawn before it expands.
        withFrameNanos { }
        transitionProgress.animateTo(1f, tween(applyTransitionDurationMillis, easing = FastOutSlowInEasing))
        // Reached only if the unfold completes; a close animateTo on the same Animatable cancels
        // this one.
        interactionEnabled = true
        transitionVisualVisible = false
    }

    // Closing plays this same transition backwards. The detail page leaves
    // composition only after the animation has finished.
    LaunchedEffect(closing) {
        if (!closing) return@LaunchedEffect
        interactionEnabled = false
        // Only the animated path brings the envelope visual back, and it waits one frame so the
        // envelope is on screen before shrinking. Without it the page alone shrinks toward the
        // origin taken from the extras or the 0 and 1 defaults.
        if (animateFromSource) {
            transitionVisualVisible = true
            withFrameNanos { }
        }
        // Animates from the current value, so a close during the unfold reverses from wherever the
        // page is.
        transitionProgress.animateTo(0f, tween(applyTransitionDurationMillis, easing = FastOutSlowInEasing))
        detailComposed = false
        withFrameNanos { }
        // Promotional cards don't count toward everything being read.
        val allRead = shownMoments.filterNot { it.isPromotional }.mapTo(mutableSetOf()) { it.oid }
        // False while a refill is active or when there are no non-promotional moments. Example:
        // with A, B and promotional P shown, read {A, B} gives true, read {A} gives false, and a
        // list of only P gives false.
        val everythingRead = !refillActive && allRead.isNotEmpty() && allRead.all { it in readMomentOids }
        onFinish(readMomentOids, everythingRead)
    }

    // A tour step that locks the detail page ignores close requests.
    fun requestClose() {
        if (closing) return
        if (OnboardingTour.blocksDetailClose) {
            OnboardingTour.closeBlocked()
            return
        }
        closing = true
    }

    BackHandler {
        requestClose()
    }

    Box(modifier = Modifier.fillMaxSize().onSizeChanged { pageSize = it }) {
        if (detailComposed && shownMoments.isNotEmpty()) {
            // The layer applies only while the transition runs; once the page is open and
            // interactive it gets a plain modifier.
            val contentModifier = Modifier.fillMaxSize().then(if (!interactionEnabled || closing) {
                Modifier.graphicsLayer {
                    // Hidden until measured, since every scale below divides by the page size.
                    if (pageSize == IntSize.Zero) {
                        alpha = 0f
                        return@graphicsLayer
                    }
                    val progress = transitionProgress.value.coerceIn(0f, 1f)
                    // Scale and position move between progress 0.14 and 1: at progress 0.57, (0.57
                    // - 0.14) / 0.86 = 0.5, and smoothStep gives 0.5. The content fades in over
                    // 0.2 to 0.38 and is half visible at 0.29.
                    val reveal = smoothStep(((progress - 0.14f) / 0.86f).coerceIn(0f, 1f))
                    val contentAlpha = smoothStep(((progress - 0.2f) / 0.18f).coerceIn(0f, 1f))
                    val pageWidth = pageSize.width.toFloat().coerceAtLeast(1f)
                    val pageHeight = pageSize.height.toFloat().coerceAtLeast(1f)
                    // The start scale is the origin's share of the page, clamped to 0.01..1: a 200
                    // px origin on a 1000 px page starts at 0.2 and reaches 0.6 at reveal 0.5.
                    val startScaleX = (originWidth / pageWidth).coerceIn(0.01f, 1f)
                    val startScaleY = (originHeight / pageHeight).coerceIn(0.01f, 1f)
                    scaleX = startScaleX + (1f - startScaleX) * reveal
                    scaleY = startScaleY + (1f - startScaleY) * reveal
                    // Shifts the page centre onto the origin centre and eases that shift to 0:
                    // origin x 100, width 200 and page width 1000 give 200 - 500 = -300 at reveal
                    // 0.
                    translationX = ((originX + originWidth / 2f - pageWidth / 2f) * (1f - reveal))
                    translationY = ((originY + originHeight / 2f - pageHeight / 2f) * (1f - reveal))
                    transformOrigin = TransformOrigin.Center
                    // Corners go from 14 dp to square; clipping stops once the reveal is
                    // essentially complete.
                    shape = RoundedCornerShape(14.dp * (1f - reveal))
                    clip = reveal < 0.999f
                    alpha = contentAlpha
                }
            } else {
                Modifier
            })
            MomentDetailScreen(
                moments = shownMoments,
                initialMomentOid = initialMomentOid,
                diaryRepository = application.diaryRepository,
                chatRepository = application.chatRepository,
                stickerRepository = application.stickerRepository,
                onBack = { requestClose() },
                onMomentAction = onMomentAction,
                onMomentsRead = { read -> readMomentOids += read.map { it.oid } },
                onNavigate = onNavigate,
                onContinueOpening = { newMoments ->
                    val existing = shownMoments.mapTo(mutableSetOf()) { it.oid }
                    shownMoments = shownMoments + newMoments.filter { existing.add(it.oid) }
                },
                onRefillChange = { refillActive = it },
                interactionEnabled = interactionEnabled,
                openedFromEnvelope = true,
                modifier = contentModifier,
                showCloseButton = false
            )
        }

        // The envelope drawn over the page while the transition runs.
        if (transitionVisualVisible) {
            val accentColor = Color(envelopeColor)
            EnvelopeTransitionVisual(
                brief = envelopeLabel,
                senderColor = accentColor,
                count = envelopeIndex,
                flapOpenProgress = { smoothStep((transitionProgress.value / 0.34f).coerceIn(0f, 1f)) },
                modifier = Modifier
                    .offset { IntOffset(originX.roundToInt(), originY.roundToInt()) }
                    .size(
                        width = with(density) { originWidth.coerceAtLeast(1f).toDp() },
                        height = with(density) { originHeight.coerceAtLeast(1f).toDp() }
                    )
                    .graphicsLayer {
                        if (pageSize == IntSize.Zero) {
                            alpha = 0f
                            return@graphicsLayer
                        }
                        val progress = transitionProgress.value.coerceIn(0f, 1f)
                        val reveal = smoothStep(((progress - 0.14f) / 0.86f).coerceIn(0f, 1f))
                        val fade = smoothStep(((progress - 0.30f) / 0.35f).coerceIn(0f, 1f))
                        val startWidth = originWidth.coerceAtLeast(1f)
                        val startHeight = originHeight.coerceAtLeast(1f)
                        // Scales around the top-left corner from the origin size to the page size
                        // while moving that corner to 0,0: a 200 px origin on a 1000 px page
                        // reaches scaleX 5 at reveal 1 and covers the page. It fades out between
                        // progress 0.30 and 0.65.
                        scaleX = 1f + reveal * ((pageSize.width / startWidth) - 1f)
                        scaleY = 1f + reveal * ((pageSize.height / startHeight) - 1f)
                        translationX = -originX * reveal
                        translationY = -originY * reveal
                        transformOrigin = TransformOrigin(0f, 0f)
                        alpha = 1f - fade
                    }
            )
        }
    }
}

/**
 * Shared by the unfold and the close.
 */
private const val applyTransitionDurationMillis = 520

/**
 * Cubic 3v² - 2v³ on input already clamped to 0..1: 0 and 1 stay fixed, 0.5 stays 0.5, 0.25
 * becomes 0.15625, and the slope is zero at both ends.
 */
private fun smoothStep(value: Float): Float {
    return value * value * (3f - 2f * value)
}
