/*
 * Holds the home mode and express-unlock flags as Compose state, mirrored into private
 * SharedPreferences. Until init runs, prefs is null, so updates change only the in-memory state
 * and are not saved. init then overwrites that state from stored values. Defaults are EXPRESSER
 * mode, with express unlocked and the celebration treated as shown.
 */
package sg.weltevio.next.data.local

import android.content.Context
import android.content.SharedPreferences

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.core.content.edit

object HomeModeStore {
    private const val PREFS_NAME = "home_mode_prefs"
    private const val KEY_EXPRESS_UNLOCKED = "express_mode_unlocked"
    private const val KEY_UNLOCK_SHOWN = "express_unlock_shown"
    private const val KEY_MODE = "home_mode"

    private var prefs: SharedPreferences? = null
    var homeMode: MutableState<HomeMode> = mutableStateOf(HomeMode.EXPRESSER)
    var expressUnlocked: MutableState<Boolean> = mutableStateOf(true)
    var unlockCelebrationShown: MutableState<Boolean> = mutableStateOf(true)

    fun init(context: Context) {
        val preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        prefs = preferences
        if (preferences == null) return
        expressUnlocked.value = preferences.getBoolean(KEY_EXPRESS_UNLOCKED, true)
        unlockCelebrationShown.value = preferences.getBoolean(KEY_UNLOCK_SHOWN, true)
        // A stored name that matches no constant makes valueOf throw, and the catch falls back to
        // EXPRESSER.
        val saved = preferences.getString(KEY_MODE, HomeMode.EXPRESSER.name) ?: HomeMode.EXPRESSER.name
        homeMode.value = try {
            HomeMode.valueOf(saved)
        } catch (_: Exception) {
            HomeMode.EXPRESSER
        }
    }

    fun unlockExpressMode() {
        expressUnlocked.value = true
        homeMode.value = HomeMode.EXPRESSER
        // Setting this to false queues the unlock celebration until markUnlockCelebrationShown
        // sets it back.
        unlockCelebrationShown.value = false
        prefs?.edit {
            putBoolean(KEY_EXPRESS_UNLOCKED, true)
            putString(KEY_MODE, HomeMode.EXPRESSER.name)
            putBoolean(KEY_UNLOCK_SHOWN, false)
        }
    }

    fun updateHomeMode(mode: HomeMode) {
        homeMode.value = mode
        prefs?.edit { putString(KEY_MODE, mode.name) }
    }

    /**
     * Maps the server strings "expresser" and "listener" to modes. Null or any other value leaves
     * state and prefs untouched. An expresser value also unlocks express mode if it was locked.
     */
    fun applyServerHomeMode(mode: String?) {
        when (mode) {
            "expresser" -> {
                if (!expressUnlocked.value) {
                    expressUnlocked.value = true
                    prefs?.edit { putBoolean(KEY_EXPRESS_UNLOCKED, true) }
                }
                homeMode.value = HomeMode.EXPRESSER
                prefs?.edit { putString(KEY_MODE, HomeMode.EXPRESSER.name) }
            }
            "listener" -> {
                homeMode.value = HomeMode.LISTENER
                prefs?.edit { putString(KEY_MODE, HomeMode.LISTENER.name) }
            }
        }
    }

    fun markUnlockCelebrationShown() {
        unlockCelebrationShown.value = true
        prefs?.edit { putBoolean(KEY_UNLOCK_SHOWN, true) }
    }
}
