/*
 * Saves ad-gating counters and last-shown timestamps in SharedPreferences, along with a daily pull
 * quota of used and unlocked counts. Each property reads and writes straight through to the
 * preferences; before init every getter returns 0 and every setter is ignored. The quota is keyed
 * by the local calendar date. quotaState resets both counts when the stored date is not today, so
 * consumePull and grantUnlock always add to the current day's values.
 */
package sg.weltevio.next.data.local

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object AdGateStateStore {
    private const val PREFS_NAME = "ad_gate_state_prefs"

    private const val KEY_SPLASH_LAST_SHOWN_AT = "splash_last_shown_at"
    private const val KEY_SPLASH_OPPORTUNITY_COUNT = "splash_opportunity_count"
    private const val KEY_INTERSTITIAL_LAST_SHOWN_AT = "interstitial_last_shown_at"
    private const val KEY_INTERSTITIAL_PULL_COUNT = "interstitial_pull_count"
    private const val KEY_CHAT_INTERSTITIAL_LAST_SHOWN_AT = "chat_interstitial_last_shown_at"
    private const val KEY_CHAT_INTERSTITIAL_EXIT_COUNT = "chat_interstitial_exit_count"
    private const val KEY_ECHO_INTERSTITIAL_LAST_SHOWN_AT = "echo_interstitial_last_shown_at"
    private const val KEY_ECHO_INTERSTITIAL_EXIT_COUNT = "echo_interstitial_exit_count"
    private const val KEY_QUOTA_DATE = "pull_quota_date"
    private const val KEY_QUOTA_USED = "pull_quota_used"
    private const val KEY_QUOTA_UNLOCKED = "pull_quota_unlocked"

    private var prefs: SharedPreferences? = null

    fun init(context: Context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }

    /**
     * Reads 0L when the value was never written or before init; the other counters below follow
     * the same pattern.
     */
    var splashLastShownAt: Long
        get() = prefs?.getLong(KEY_SPLASH_LAST_SHOWN_AT, 0L) ?: 0L
        set(value) { prefs?.edit { putLong(KEY_SPLASH_LAST_SHOWN_AT, value) } }

    var splashOpportunityCount: Int
        get() = prefs?.getInt(KEY_SPLASH_OPPORTUNITY_COUNT, 0) ?: 0
        set(value) { prefs?.edit { putInt(KEY_SPLASH_OPPORTUNITY_COUNT, value) } }

    var interstitialLastShownAt: Long
        get() = prefs?.getLong(KEY_INTERSTITIAL_LAST_SHOWN_AT, 0L) ?: 0L
        set(value) { prefs?.edit { putLong(KEY_INTERSTITIAL_LAST_SHOWN_AT, value) } }

    var interstitialPullCount: Int
        get() = prefs?.getInt(KEY_INTERSTITIAL_PULL_COUNT, 0) ?: 0
        set(value) { prefs?.edit { putInt(KEY_INTERSTITIAL_PULL_COUNT, value) } }

    var chatInterstitialLastShownAt: Long
        get() = prefs?.getLong(KEY_CHAT_INTERSTITIAL_LAST_SHOWN_AT, 0L) ?: 0L
        set(value) { prefs?.edit { putLong(KEY_CHAT_INTERSTITIAL_LAST_SHOWN_AT, value) } }

    var chatInterstitialExitCount: Int
        get() = prefs?.getInt(KEY_CHAT_INTERSTITIAL_EXIT_COUNT, 0) ?: 0
        set(value) { prefs?.edit { putInt(KEY_CHAT_INTERSTITIAL_EXIT_COUNT, value) } }

    var echoInterstitialLastShownAt: Long
        get() = prefs?.getLong(KEY_ECHO_INTERSTITIAL_LAST_SHOWN_AT, 0L) ?: 0L
        set(value) { prefs?.edit { putLong(KEY_ECHO_INTERSTITIAL_LAST_SHOWN_AT, value) } }

    var echoInterstitialExitCount: Int
        get() = prefs?.getInt(KEY_ECHO_INTERSTITIAL_EXIT_COUNT, 0) ?: 0
        set(value) { prefs?.edit { putInt(KEY_ECHO_INTERSTITIAL_EXIT_COUNT, value) } }

    /**
     * Locale.US keeps the digits ASCII, so the stored key still compares equal after a locale
     * change; the device's default time zone decides when the day rolls over.
     */
    private fun todayKey(): String =
        SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())

    /**
     * Returns used to unlocked. On the first call of a new day it writes today's date with both
     * counts at 0 and returns 0 to 0; before init it returns 0 to 0 and writes nothing.
     */
    fun quotaState(): Pair<Int, Int> {
        val p = prefs ?: return 0 to 0
        val today = todayKey()
        if (p.getString(KEY_QUOTA_DATE, null) != today) {
            p.edit { putString(KEY_QUOTA_DATE, today); putInt(KEY_QUOTA_USED, 0); putInt(KEY_QUOTA_UNLOCKED, 0) }
            return 0 to 0
        }
        return p.getInt(KEY_QUOTA_USED, 0) to p.getInt(KEY_QUOTA_UNLOCKED, 0)
    }

    /**
     * Calls quotaState first so a pull on a new day counts from 0, e.g. used 5 stored yesterday
     * becomes 1 today rather than 6.
     */
    fun consumePull() {
        val (used, _) = quotaState()
        prefs?.edit { putInt(KEY_QUOTA_USED, used + 1) }
    }

    /**
     * Adds count to today's unlocked total after any daily reset; with 1 already unlocked and
     * count 2 it stores 3.
     */
    fun grantUnlock(count: Int) {
        val (_, unlocked) = quotaState()
        prefs?.edit { putInt(KEY_QUOTA_UNLOCKED, unlocked + count) }
    }
}
