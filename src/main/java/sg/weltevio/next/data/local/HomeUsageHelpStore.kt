/*
 * Remembers in SharedPreferences whether the home usage help has been shown, and exposes this as
 * Compose state that starts false.
 */
package sg.weltevio.next.data.local

import android.content.Context
import android.content.SharedPreferences

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.core.content.edit

object HomeUsageHelpStore {
    private const val PREFS_NAME = "home_usage_help_prefs"
    private const val KEY_SHOWN = "usage_help_shown"

    private var prefs: SharedPreferences? = null

    var hasShown: MutableState<Boolean> = mutableStateOf(false)

    fun init(context: Context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        hasShown.value = prefs?.getBoolean(KEY_SHOWN, false) ?: false
    }

    /**
     * Before init, prefs is null, so the shown flag is set only in memory and is lost on restart.
     */
    fun markShown() {
        hasShown.value = true
        prefs?.edit { putBoolean(KEY_SHOWN, true) }
    }
}
