package sg.weltevio.next.data.local

import android.content.Context
import android.content.SharedPreferences

/**
 * Lightweight SharedPreferences store for the chat onboarding flow.
 * Tracks whether the user has agreed, and holds a pending token and phone.
 */
object ChatOnboardingStore {

    private const val PREFS_NAME = "chat_onboarding"
    private const val KEY_PENDING_TOKEN = "pending_token"
    private const val KEY_PENDING_PHONE = "pending_phone"
    private const val KEY_AGREED = "agreed"
    private const val KEY_CHAT_ENABLED = "chat_enabled"
    private const val KEY_SHOW_GREETING = "show_greeting"
    /**
     * Keys ending in "." are prefixes with the user oid appended, e.g. "tour_step." + "u1" gives
     * "tour_step.u1", so each user's values stay apart.
     */
    private const val KEY_TOUR_STEP = "tour_step."
    private const val KEY_TOUR_DIARY = "tour_diary."
    private const val KEY_PAGE_TIPS = "page_tips."
    private const val KEY_PULL_TIP = "pull_tip."

    /**
     * Stays null until init runs. Before that, every getter returns its default and every setter
     * does nothing.
     */
    private var prefs: SharedPreferences? = null

    fun init(context: Context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }

    /**
     * Setting null removes the stored key, the same as clearPending does for this field.
     */
    var pendingToken: String?
        get() = prefs?.getString(KEY_PENDING_TOKEN, null)
        set(value) { prefs?.edit()?.putString(KEY_PENDING_TOKEN, value)?.apply() }

    /** Pending phone, cleared together with the pending token by [clearPending]. */
    var pendingPhone: String?
        get() = prefs?.getString(KEY_PENDING_PHONE, null)
        set(value) { prefs?.edit()?.putString(KEY_PENDING_PHONE, value)?.apply() }

    fun clearPending() {
        prefs?.edit()?.remove(KEY_PENDING_TOKEN)?.remove(KEY_PENDING_PHONE)?.apply()
    }

    /**
     * Reads as enabled when never set, and also before init.
     */
    var chatEnabled: Boolean
        get() = prefs?.getBoolean(KEY_CHAT_ENABLED, true) ?: true
        set(value) { prefs?.edit()?.putBoolean(KEY_CHAT_ENABLED, value)?.apply() }

    /** Whether the greeting should show. */
    var showGreeting: Boolean
        get() = prefs?.getBoolean(KEY_SHOW_GREETING, true) ?: true
        set(value) { prefs?.edit()?.putBoolean(KEY_SHOW_GREETING, value)?.apply() }

    /**
     * Reads as not agreed when never set or before init.
     */
    var agreed: Boolean
        get() = prefs?.getBoolean(KEY_AGREED, false) ?: false
        set(value) { prefs?.edit()?.putBoolean(KEY_AGREED, value)?.apply() }

    /**
     * Per-user onboarding tour step, or `null` once cleared.
     * Namespaced by [userOid].
     */
    fun tourStep(userOid: String): String? = prefs?.getString(KEY_TOUR_STEP + userOid, null)

    /**
     * A null step removes the key, so tourStep reads null again.
     */
    fun setTourStep(userOid: String, step: String?) {
        prefs?.edit()?.apply {
            if (step == null) remove(KEY_TOUR_STEP + userOid) else putString(KEY_TOUR_STEP + userOid, step)
        }?.apply()
    }

    /** Per-user tour diary oid, or `null` once cleared. */
    fun tourDiaryOid(userOid: String): String? = prefs?.getString(KEY_TOUR_DIARY + userOid, null)

    fun setTourDiaryOid(userOid: String, diaryOid: String?) {
        prefs?.edit()?.apply {
            if (diaryOid == null) remove(KEY_TOUR_DIARY + userOid) else putString(KEY_TOUR_DIARY + userOid, diaryOid)
        }?.apply()
    }

    /**
     * Pages holding a pending tip for [userOid]. A set, because more than one
     * can be pending at a time; an empty set removes the entry.
     */
    fun pendingPageTips(userOid: String): Set<String> =
        prefs?.getStringSet(KEY_PAGE_TIPS + userOid, null)?.toSet() ?: emptySet()

    /**
     * toSet hands SharedPreferences its own set, so later changes to the caller's set are not
     * written through.
     */
    fun setPendingPageTips(userOid: String, pages: Set<String>) {
        prefs?.edit()?.apply {
            if (pages.isEmpty()) remove(KEY_PAGE_TIPS + userOid)
            else putStringSet(KEY_PAGE_TIPS + userOid, pages.toSet())
        }?.apply()
    }

    /** Whether the pull tip is pending for [userOid]. */
    fun pullTipPending(userOid: String): Boolean =
        prefs?.getBoolean(KEY_PULL_TIP + userOid, false) ?: false

    /**
     * Only true is ever stored; false removes the key, which reads back as false.
     */
    fun setPullTipPending(userOid: String, pending: Boolean) {
        prefs?.edit()?.apply {
            if (pending) putBoolean(KEY_PULL_TIP + userOid, true) else remove(KEY_PULL_TIP + userOid)
        }?.apply()
    }
}
