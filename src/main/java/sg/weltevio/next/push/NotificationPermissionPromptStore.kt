/*
 * Stores one flag in private shared preferences that records whether the notification permission
 * prompt has been requested.
 */
package sg.weltevio.next.push

import android.content.Context
import androidx.core.content.edit

object NotificationPermissionPromptStore {
    private const val PREFS_NAME = "notification_permission_prompt"
    private const val KEY_REQUESTED = "post_notifications_requested"

    /**
     * Returns false when nothing was saved, for example on first launch or after app data is
     * cleared.
     */
    fun hasRequested(context: Context): Boolean =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getBoolean(KEY_REQUESTED, false)

    fun markRequested(context: Context) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit {
                // The write goes through apply, so it reaches disk asynchronously.
                putBoolean(KEY_REQUESTED, true)
            }
    }
}
