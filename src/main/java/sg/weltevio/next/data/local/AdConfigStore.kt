/*
 * Keeps the current ad placements config in memory as a StateFlow and saves it as Gson JSON in
 * SharedPreferences. init loads and sanitizes any cached JSON into the flow. update sanitizes the
 * config, publishes it, then writes it to disk.
 */
package sg.weltevio.next.data.local

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.core.content.edit
import com.google.gson.Gson
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import sg.weltevio.next.domain.model.AdPlacementsConfig

object AdConfigStore {
    private const val PREFS_NAME = "ad_config_prefs"
    private const val KEY_CONFIG_JSON = "config_json"
    private const val TAG = "AdConfigStore"
    private val gson = Gson()

    /**
     * Starts from a default config, so collectors get a value even before init or update run.
     */
    private val _config = MutableStateFlow(AdPlacementsConfig())
    val config: StateFlow<AdPlacementsConfig> = _config.asStateFlow()

    /**
     * Stays null until init, so an earlier update changes only the in-memory value and nothing is
     * saved.
     */
    private var prefs: SharedPreferences? = null

    fun init(context: Context) {
        val p = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        prefs = p
        // A missing cache, JSON that fails to parse, or JSON that parses to null all leave the
        // current value in place; parse errors are only logged.
        p.getString(KEY_CONFIG_JSON, null)?.let { json ->
            runCatching { gson.fromJson(json, AdPlacementsConfig::class.java)?.sanitized() }
                .onSuccess { config -> config?.let { _config.value = it } }
                .onFailure { error -> Log.w(TAG, "failed to parse cached ad config", error) }
        }
    }

    fun update(config: AdPlacementsConfig) {
        val sanitized = config.sanitized()
        _config.value = sanitized
        // Saves the sanitized copy, so the next init loads the same value that was published here.
        prefs?.edit { putString(KEY_CONFIG_JSON, gson.toJson(sanitized)) }
    }

    val current: AdPlacementsConfig get() = _config.value
}
