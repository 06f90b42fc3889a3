/*
 * Tracks whether the user has accepted the current privacy policy version, holding the answer in
 * Compose state and persisting it in SharedPreferences; init must run first for accept to be
 * saved.
 */
package sg.weltevio.next.data.local

import android.content.Context
import android.content.SharedPreferences

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.core.content.edit

object PrivacyConsentStore {
    private const val PREFS_NAME = "privacy_consent_prefs"
    private const val KEY_PRIVACY_ACCEPTED = "privacy_accepted"
    private const val KEY_ACCEPTED_POLICY_VERSION = "accepted_policy_version"
    private const val CURRENT_POLICY_VERSION = "2026-08-14"
    private var prefs: SharedPreferences? = null
    val hasAccepted: MutableState<Boolean> = mutableStateOf(false)

    fun init(context: Context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val accepted = prefs?.getBoolean(KEY_PRIVACY_ACCEPTED, false) == true
        val acceptedVersion = prefs?.getString(KEY_ACCEPTED_POLICY_VERSION, null)
        // A missing or older accepted version leaves hasAccepted false, so the user is asked
        // again.
        hasAccepted.value = accepted && acceptedVersion == CURRENT_POLICY_VERSION
    }

    fun accept() {
        // The state flips even before init, but then nothing is persisted.
        hasAccepted.value = true
        prefs?.edit {
            putBoolean(KEY_PRIVACY_ACCEPTED, true)
            putString(KEY_ACCEPTED_POLICY_VERSION, CURRENT_POLICY_VERSION)
        }
    }
}
