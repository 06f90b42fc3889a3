/*
 * Reports whether an info item keyed by name should appear automatically, returning true only the
 * first time per key.
 */
package sg.weltevio.next.data.local

import android.content.Context
import androidx.core.content.edit

object FeatureInfoStore {
    const val DIARY_COLLECTIONS = "diary_collections_info_v1"
    const val CLOUD_DIARY_DRAFTS = "cloud_diary_drafts_info_v1"

    private const val PREFS_NAME = "feature_info_prefs"

    @Synchronized
    fun shouldAutoShow(context: Context, key: String): Boolean {
        val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        if (prefs.getBoolean(key, false)) return false
        // The flag is stored before returning true, so later calls return false; @Synchronized
        // keeps this read-then-write atomic within the process.
        prefs.edit { putBoolean(key, true) }
        return true
    }
}
