/*
 * Persists per-account first-run onboarding progress in SharedPreferences and exposes it to
 * Compose. The store does nothing until init supplies preferences: reads return a default
 * FirstRunProgress and every mutator returns without touching the ledger. All logic goes through
 * FirstRunProgressLedger, which gets one lambda that builds a FirstRunProgress from prefixed keys
 * and another that writes a whole FirstRunProgress back. Init and each write bump a snapshot int
 * that progress reads, so composables that called progress recompose after a change.
 */
package sg.weltevio.next.data.local

import android.content.Context
import android.content.SharedPreferences

import androidx.compose.runtime.mutableIntStateOf

import sg.weltevio.next.domain.model.Diary

object OnboardingStore {
    private const val PREFS_NAME = "onboarding_v1"
    /**
     * Null until init; each accessor below treats null as the uninitialised state.
     */
    private var prefs: SharedPreferences? = null
    /**
     * Used only for change notification: it is read in progress and incremented, and its value is
     * never used.
     */
    private val revision = mutableIntStateOf(0)
    private val ledger = FirstRunProgressLedger(
        { userOid ->
            val store = prefs
                ?: return@FirstRunProgressLedger FirstRunProgress()
            // Keys are scoped per account, e.g. user "u1" reads "account.u1.enrolled"; the writer
            // below builds the same prefix.
            val account = "account.$userOid."
            // The old single guide flag is the fallback for each per-hint flag.
            val legacyGuideDismissed = store.getBoolean("${account}home_guide_dismissed", false)
            FirstRunProgress(
                enrolled = store.getBoolean("${account}enrolled", false),
                savedDiaryOid = store.getString("${account}saved_diary", null)?.takeIf(String::isNotBlank),
                savedForEcho = store.getBoolean("${account}saved_for_echo", false),
                hasOpenedMatch = store.getBoolean("${account}opened_match", false),
                hasLitMatch = store.getBoolean("${account}lit_match", false),
                writeHintDismissed = store.getBoolean("${account}write_hint_dismissed", legacyGuideDismissed),
                matchHintDismissed = store.getBoolean("${account}match_hint_dismissed", legacyGuideDismissed),
                likeHintDismissed = store.getBoolean("${account}like_hint_dismissed", legacyGuideDismissed),
                profileHintDismissed = store.getBoolean("${account}profile_hint_dismissed", legacyGuideDismissed),
                hasViewedProfile = store.getBoolean("${account}viewed_profile", false))
        },
        { userOid, progress, commit ->
            val store = prefs ?: return@FirstRunProgressLedger
            val account = "account.$userOid."
            // All fields go into one editor, so the first write turns the per-hint flags into
            // explicit keys and the legacy guide fallback stops applying to that account; a null
            // savedDiaryOid removes its key.
            val editor = store
                .edit()
                .putBoolean("${account}enrolled", progress.enrolled)
                .putString("${account}saved_diary", progress.savedDiaryOid)
                .putBoolean("${account}saved_for_echo", progress.savedForEcho)
                .putBoolean("${account}opened_match", progress.hasOpenedMatch)
                .putBoolean("${account}lit_match", progress.hasLitMatch)
                .putBoolean("${account}write_hint_dismissed", progress.writeHintDismissed)
                .putBoolean("${account}match_hint_dismissed", progress.matchHintDismissed)
                .putBoolean("${account}like_hint_dismissed", progress.likeHintDismissed)
                .putBoolean("${account}profile_hint_dismissed", progress.profileHintDismissed)
                .putBoolean("${account}viewed_profile", progress.hasViewedProfile)
            // commit blocks until the write reaches disk; apply updates memory at once and
            // persists in the background.
            if (commit) editor.commit() else editor.apply()
            // Bumped after the edit, so observers that recompose read the new in-memory values.
            revision.intValue += 1
        })

    fun init(context: Context) {
        // The application context keeps the singleton from holding an Activity.
        prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // Readers that ran before init saw defaults; the bump makes them read again.
        revision.intValue += 1
    }

    fun progress(userOid: String): FirstRunProgress {
        // Read so snapshot observers are notified when progress is written.
        revision.intValue
        return ledger.progress(userOid)
    }

    /**
     * Null or blank ids return false without reading progress.
     */
    fun isEnrolled(userOid: String?): Boolean =
        !userOid.isNullOrBlank() && progress(userOid).enrolled

    fun enroll(userOid: String) {
        // Calls made before init are dropped, not queued.
        if (prefs == null) return
        ledger.enroll(userOid)
    }

    fun recordSaved(userOid: String, diary: Diary) {
        if (prefs == null) return
        ledger.recordSaved(
            userOid,
            diary.oid,
            diary.ownerOid,
            diary.audience.allowEcho)
    }

    fun markMatchOpened(userOid: String, sourceDiaryOid: String) {
        if (prefs == null) return
        ledger.markMatchOpened(userOid, sourceDiaryOid)
    }

    fun markMatchLit(userOid: String, sourceDiaryOid: String) {
        if (prefs == null) return
        ledger.markMatchLit(userOid, sourceDiaryOid)
    }

    fun dismissWriteHint(userOid: String) {
        if (prefs == null) return
        ledger.dismissWriteHint(userOid)
    }

    fun dismissMatchHint(userOid: String) {
        if (prefs == null) return
        ledger.dismissMatchHint(userOid)
    }

    fun dismissLikeHint(userOid: String) {
        if (prefs == null) return
        ledger.dismissLikeHint(userOid)
    }

    fun dismissProfileHint(userOid: String, sourceDiaryOid: String) {
        if (prefs == null) return
        ledger.dismissProfileHint(userOid, sourceDiaryOid)
    }

    fun markProfileViewed(userOid: String, sourceDiaryOid: String) {
        if (prefs == null) return
        ledger.markProfileViewed(userOid, sourceDiaryOid)
    }
}
