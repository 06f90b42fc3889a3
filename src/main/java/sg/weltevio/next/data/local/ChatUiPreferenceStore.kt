/*
 * Persists small chat screen settings in a private SharedPreferences file. It keeps a one-time
 * swipe hint flag, the last keyboard height, and a bounded list of photo paths whose originals
 * were loaded. It also keeps a privacy reminder that reappears after ten days, and greeting mood
 * values. Each method reads or writes its own key on its own, so no call order is needed beyond
 * building the store with a Context. Writes use apply, which updates the in-memory values at once
 * and saves to disk in the background.
 */
package sg.weltevio.next.data.local

import android.content.Context

class ChatUiPreferenceStore(context: Context) {
    private val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun shouldShowChatSwipeHint(): Boolean {
        return !prefs.getBoolean("chat_swipe_hint_dismissed", false)
    }

    fun dismissChatSwipeHint() {
        prefs.edit().putBoolean("chat_swipe_hint_dismissed", true).apply()
    }

    /**
     * Returns 0 when no height was saved. Saves outside 120..900 are dropped, so any nonzero value
     * lies in that range.
     */
    fun getKeyboardHeightDp(): Int {
        return prefs.getInt(KEY_KEYBOARD_HEIGHT_DP, 0)
    }

    /**
     * Heights outside the range are ignored and the prior value stays. For example, 100 is dropped
     * and 300 is stored.
     */
    fun saveKeyboardHeightDp(heightDp: Int) {
        if (!isValidKeyboardHeightDp(heightDp)) {
            return
        }
        prefs.edit().putInt(KEY_KEYBOARD_HEIGHT_DP, heightDp).apply()
    }

    /**
     * The paths are stored as one newline-joined string. On read, whitespace is trimmed and blank
     * lines are dropped, and a missing key gives an empty list.
     */
    fun getLoadedOriginalPhotoPaths(): List<String> {
        return prefs.getString(KEY_LOADED_ORIGINAL_PHOTO_PATHS, "")
            .orEmpty()
            .lineSequence()
            .map(String::trim)
            .filter(String::isNotEmpty)
            .toList()
    }

    fun markOriginalPhotoLoaded(path: String) {
        if (path.isBlank()) {
            return
        }
        // Removing the path and then appending it moves a repeated path to the end, so the list
        // holds no duplicates and runs from oldest to newest. takeLast keeps the newest 1,000 and
        // drops the oldest.
        val nextPaths = (getLoadedOriginalPhotoPaths().filterNot { it == path } + path)
            .takeLast(MAX_LOADED_ORIGINAL_PHOTO_PATHS)
        prefs.edit()
            .putString(KEY_LOADED_ORIGINAL_PHOTO_PATHS, nextPaths.joinToString("\n"))
            .apply()
    }

    fun forgetOriginalPhotoLoaded(path: String) {
        if (path.isBlank()) {
            return
        }
        val nextPaths = getLoadedOriginalPhotoPaths().filterNot { it == path }
        prefs.edit()
            .putString(KEY_LOADED_ORIGINAL_PHOTO_PATHS, nextPaths.joinToString("\n"))
            .apply()
    }

    /**
     * A stored time of 0 or less means the reminder was never dismissed. If dismissed at t, it
     * shows again once nowMs reaches t + 864,000,000 ms.
     */
    fun shouldShowPrivacyReminder(nowMs: Long = System.currentTimeMillis()): Boolean {
        val lastDismissedAt = prefs.getLong(KEY_PRIVACY_REMINDER_DISMISSED_AT, 0L)
        if (lastDismissedAt <= 0L) return true
        return nowMs - lastDismissedAt >= PRIVACY_REMINDER_RESHOW_INTERVAL_MS
    }

    fun dismissPrivacyReminder(nowMs: Long = System.currentTimeMillis()) {
        prefs.edit().putLong(KEY_PRIVACY_REMINDER_DISMISSED_AT, nowMs).apply()
    }

    fun getGreetingWhaleLastMood(): String? {
        return prefs.getString(KEY_GREETING_WHALE_LAST_MOOD, null)
    }

    fun setGreetingWhaleLastMood(moodId: String) {
        prefs.edit().putString(KEY_GREETING_WHALE_LAST_MOOD, moodId).apply()
    }

    fun getDebugGreetingWhaleMood(): String? {
        return prefs.getString(KEY_DEBUG_GREETING_WHALE_MOOD, null)
    }

    /**
     * Null removes the key, so the getter returns null again.
     */
    fun setDebugGreetingWhaleMood(moodId: String?) {
        prefs.edit().apply {
            if (moodId == null) {
                remove(KEY_DEBUG_GREETING_WHALE_MOOD)
            } else {
                putString(KEY_DEBUG_GREETING_WHALE_MOOD, moodId)
            }
        }.apply()
    }

    companion object {
        private const val MIN_KEYBOARD_HEIGHT_DP = 120
        private const val MAX_KEYBOARD_HEIGHT_DP = 900
        private const val PREFS_NAME = "chat_ui_prefs"
        private const val KEY_KEYBOARD_HEIGHT_DP = "keyboard_height_dp"
        private const val KEY_LOADED_ORIGINAL_PHOTO_PATHS = "loaded_original_photo_paths"
        private const val KEY_PRIVACY_REMINDER_DISMISSED_AT = "privacy_reminder_dismissed_at"
        private const val KEY_GREETING_WHALE_LAST_MOOD = "greeting_whale_last_mood"
        private const val KEY_DEBUG_GREETING_WHALE_MOOD = "debug_greeting_whale_mood"
        private const val PRIVACY_REMINDER_RESHOW_INTERVAL_MS = 10L * 24L * 60L * 60L * 1000L
        private const val MAX_LOADED_ORIGINAL_PHOTO_PATHS = 1_000

        /**
         * The range check is inclusive, and it is public so it can be used outside the class.
         */
        fun isValidKeyboardHeightDp(heightDp: Int): Boolean {
            return heightDp in MIN_KEYBOARD_HEIGHT_DP..MAX_KEYBOARD_HEIGHT_DP
        }
    }
}
