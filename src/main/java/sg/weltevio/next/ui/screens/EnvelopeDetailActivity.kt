package sg.weltevio.next.ui.screens

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.core.view.WindowCompat
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import sg.weltevio.next.NextApplication
import sg.weltevio.next.ui.screens.onboarding.OnboardingTourOverlay
import sg.weltevio.next.ui.theme.NextApkTheme

class EnvelopeDetailActivity : ComponentActivity() {

    private var sessionId: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        sessionId = intent.getStringExtra(EXTRA_SESSION_ID)
        // A session kept in the store takes precedence over the intent extras.
        val nativeSession = EnvelopeDetailSessionStore.get(sessionId)
        // Animate from the source rect only on a fresh start that still has its stored session. A
        // recreated activity, or one that had to fall back to the extras, appears in place.
        val shouldAnimateFromSource = savedInstanceState == null && nativeSession != null
        // The extras repeat the session's scalar fields, so the screen still opens if the store no
        // longer holds the entry. Moments exist only in the session, so they are empty in that
        // case.
        val diaryOid = nativeSession?.diaryOid ?: intent.getStringExtra(EXTRA_DIARY_OID)
        val initialMomentOid = nativeSession?.initialMoment?.oid ?: intent.getStringExtra(EXTRA_INITIAL_MOMENT_OID)
        // Both ids are required. The session is dropped here too, so an aborted launch leaves
        // nothing in the store.
        if (diaryOid.isNullOrBlank() || initialMomentOid.isNullOrBlank()) {
            finishWithoutAnimation()
            return
        }

        // The transparent, undimmed window lets the previous screen stay visible behind the
        // content.
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        // Content is drawn edge to edge, so on-screen source coordinates match layout coordinates
        // without inset offsets.
        WindowCompat.setDecorFitsSystemWindows(window, false)

        val sourceLeftOnScreen = nativeSession?.sourceLeftOnScreen
            ?: intent.getFloatExtra(EXTRA_SOURCE_LEFT, 0f)
        val sourceTopOnScreen = nativeSession?.sourceTopOnScreen
            ?: intent.getFloatExtra(EXTRA_SOURCE_TOP, 0f)
        val sourceWidth = nativeSession?.sourceWidth
            ?: intent.getFloatExtra(EXTRA_SOURCE_WIDTH, 1f)
        val sourceHeight = nativeSession?.sourceHeight
            ?: intent.getFloatExtra(EXTRA_SOURCE_HEIGHT, 1f)
        val envelopeBrief = nativeSession?.envelopeBrief ?: intent.getStringExtra(EXTRA_ENVELOPE_BRIEF).orEmpty()
        val envelopeColor = nativeSession?.envelopeColorArgb ?: intent.getIntExtra(EXTRA_ENVELOPE_COLOR, Color.WHITE)
        val envelopeCount = nativeSession?.envelopeCount ?: intent.getIntExtra(EXTRA_ENVELOPE_COUNT, 1)
        val app = application as NextApplication

        setContent {
            NextApkTheme {
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
                    EnvelopeDetailContent(
                        diaryOid = diaryOid,
                        initialMomentOid = initialMomentOid,
                        moments = nativeSession?.moments.orEmpty(),
                        app = app,
                        sourceLeftOnScreen = sourceLeftOnScreen,
                        sourceTopOnScreen = sourceTopOnScreen,
                        sourceWidth = sourceWidth,
                        sourceHeight = sourceHeight,
                        envelopeBrief = envelopeBrief,
                        envelopeColorArgb = envelopeColor,
                        envelopeCount = envelopeCount,
                        shouldAnimateFromSource = shouldAnimateFromSource,
                        onLikeMoment = { moment, isLiked ->
                            lifecycleScope.launch {
                                // The launch is tied to this activity's lifecycleScope and is
                                // cancelled if the activity is destroyed first.
                                app.diaryRepository.updateMomentLikeStatus(moment.oid, isLiked)
                            }
                        },
                        onOpenProfile = { userOid ->
                            UserProfileActivity.open(this@EnvelopeDetailActivity, userOid)
                        },
                        onClose = { readMomentOids, isAllRead ->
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
                    OnboardingTourOverlay(true)
                }
            }
        }
    }

    override fun onDestroy() {
        // Keep the session across configuration changes so the recreated activity can still read
        // it. Drop it only when leaving for good.
        if (isFinishing) EnvelopeDetailSessionStore.remove(sessionId)
        super.onDestroy()
    }

    /**
     * Removes the session, then finishes with the system transition turned off.
     * overridePendingTransition must follow finish to apply to this exit.
     */
    fun finishAfterScaleDown() {
        EnvelopeDetailSessionStore.remove(sessionId)
        @Suppress("DEPRECATION")
        super.finish()
        @Suppress("DEPRECATION")
        overridePendingTransition(0, 0)
    }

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
         * Stores the session and also copies its scalar fields into extras as a fallback for
         * onCreate.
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
         * For callers that built an intent but will not start it, so its stored session is not
         * left behind.
         */
        internal fun discardIntent(intent: Intent) {
            EnvelopeDetailSessionStore.remove(intent.getStringExtra(EXTRA_SESSION_ID))
        }
    }
}
