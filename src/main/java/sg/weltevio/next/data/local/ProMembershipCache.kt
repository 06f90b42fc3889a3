/*
 * Caches the user's pro flag and membership expiry in SharedPreferences and passes them to
 * CachedProMembershipPolicy to decide whether ads are hidden.
 */
package sg.weltevio.next.data.local

import android.content.Context

import androidx.core.content.edit

import sg.weltevio.next.domain.model.User

class ProMembershipCache(context: Context) {
    private val preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun update(user: User) {
        preferences.edit {
            putBoolean(KEY_IS_PRO, user.isPro)
            // A null expiry removes any stored one, so a value from an earlier update does not
            // linger.
            user.memberExpiry?.let { expiry -> putLong(KEY_MEMBER_EXPIRY, expiry) }
                ?: remove(KEY_MEMBER_EXPIRY)
        }
    }

    fun shouldSuppressAds(nowEpochSeconds: Long = System.currentTimeMillis() / 1_000L): Boolean =
        CachedProMembershipPolicy.shouldSuppressAds(
            preferences.contains(KEY_IS_PRO),
            preferences.getBoolean(KEY_IS_PRO, false),
            if (preferences.contains(KEY_MEMBER_EXPIRY)) {
                preferences.getLong(KEY_MEMBER_EXPIRY, 0L)
            } else {
                null
            },
            nowEpochSeconds)

    fun clear() {
        preferences.edit { clear() }
    }

    private companion object {
        const val PREFS_NAME = "pro_membership_cache"
        const val KEY_IS_PRO = "is_pro"
        const val KEY_MEMBER_EXPIRY = "member_expiry"
    }
}
