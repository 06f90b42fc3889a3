// Stand-in for Huawei HMS instance ids (com.huawei.hms.aaid), which no registry serves: only the
// members this app calls, plain behaviour.
package com.huawei.hms.aaid

import android.content.Context
import com.huawei.hms.common.ApiException
import java.util.UUID

/**
 * Hands out this device's push token: generated once and kept in the app's SharedPreferences, so
 * later calls return the same token.
 */
class HmsInstanceId private constructor(private val context: Context) {
    /** Blocking in the real service, so callers run it off the main thread; instant here. */
    @Throws(ApiException::class)
    fun getToken(appId: String?, scope: String?): String {
        if (appId.isNullOrBlank()) throw ApiException(ERROR_ARGUMENTS_INVALID, "app id is empty")
        return storedOrNewToken()
    }

    internal fun storedOrNewToken(): String = synchronized(HmsInstanceId::class.java) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        prefs.getString(KEY_TOKEN, null) ?: "hms-${UUID.randomUUID()}".also {
            prefs.edit().putString(KEY_TOKEN, it).apply()
        }
    }

    companion object {
        private const val PREFS = "hms_push_standin"
        private const val KEY_TOKEN = "token"
        private const val ERROR_ARGUMENTS_INVALID = 907135000

        @JvmStatic
        fun getInstance(context: Context): HmsInstanceId = HmsInstanceId(context.applicationContext ?: context)
    }
}
