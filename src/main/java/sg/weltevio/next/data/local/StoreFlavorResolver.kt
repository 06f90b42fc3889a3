/*
 * Picks a store name for the app from the package that installed it, remembering the last
 * recognized store in private preferences. getCurrent maps the installer through
 * storeForInstaller. On a match it saves and returns that store; otherwise it returns the saved
 * value if it is still supported, else "default".
 */
package sg.weltevio.next.data.local

import android.content.Context
import android.os.Build
import java.util.Locale

class StoreFlavorResolver(
    context: Context
) {
    private val appContext = context.applicationContext
    private val prefs = appContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    fun getCurrent(): String {
        val recognizedStore = storeForInstaller(installerPackageName())
        if (recognizedStore != null) {
            prefs.edit().putString(KEY_LAST_RECOGNIZED_STORE, recognizedStore).apply()
            return recognizedStore
        }
        // A saved name outside SUPPORTED_STORES is ignored, so only a known store or "default" is
        // returned.
        return prefs.getString(KEY_LAST_RECOGNIZED_STORE, null)
            ?.takeIf { it in SUPPORTED_STORES }
            ?: "default"
    }

    private fun installerPackageName(): String? {
        // Any failure while querying the installer yields null, so the last recognized store is used.
        return runCatching {
            // getInstallSourceInfo is used from API 30 (R); older versions use the deprecated
            // getInstallerPackageName.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                appContext.packageManager
                    .getInstallSourceInfo(appContext.packageName)
                    .installingPackageName
            } else {
                @Suppress("DEPRECATION")
                appContext.packageManager.getInstallerPackageName(appContext.packageName)
            }
        }.getOrNull()
    }

    companion object {
        private const val PREFERENCES_NAME = "install_channel_v1"
        private const val KEY_LAST_RECOGNIZED_STORE = "last_recognized_store"

        private val SUPPORTED_STORES = setOf(
            "huawei",
            "honor",
            "xiaomi",
            "oppo",
            "vivo"
        )

        /**
         * Input is trimmed and lowercased first, so " COM.Xiaomi.Market " yields "xiaomi"; a null
         * or unknown installer yields null.
         */
        internal fun storeForInstaller(packageName: String?): String? =
            when (packageName?.trim()?.lowercase(Locale.ROOT)) {
                "com.huawei.appmarket" -> "huawei"
                "com.hihonor.appmarket" -> "honor"
                "com.xiaomi.market",
                "com.xiaomi.mipicks" -> "xiaomi"
                "com.heytap.market",
                "com.oppo.market" -> "oppo"
                "com.bbk.appstore" -> "vivo"
                else -> null
            }
    }
}
