/*
 * Starts vendor push registration once the user has accepted privacy consent, then hands any token
 * it obtains to PushTokenUploader. initialize picks a single branch from PushBrand.detect(). Each
 * branch reads its credentials from the agconnect config, an assets JSON file or manifest
 * meta-data through getMetaData, checks device support, and asks for a token either directly, on
 * the shared IO scope, or through the SDK's callback. onLoggedIn is the second entry point and
 * only re-uploads a stored token. Both entry points return early without consent, so nothing
 * registers until a call made after acceptance.
 */
package sg.weltevio.next.push

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.util.Log
import com.heytap.msp.push.HeytapPushManager
import com.heytap.msp.push.callback.ICallBackResultService
import com.hihonor.push.sdk.HonorPushCallback
import com.hihonor.push.sdk.HonorPushClient
import com.huawei.agconnect.config.AGConnectServicesConfig
import com.huawei.hms.aaid.HmsInstanceId
import com.huawei.hms.api.HuaweiApiAvailability
import com.huawei.hms.common.ApiException
import com.huawei.hms.push.HmsMessaging
import com.vivo.push.IPushActionListener
import com.vivo.push.PushClient
import com.vivo.push.PushConfig
import com.vivo.push.listener.IPushQueryActionListener
import com.xiaomi.mipush.sdk.MiPushClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.json.JSONObject
import sg.weltevio.next.data.local.PrivacyConsentStore

/**
 * Entry point for push-token initialization and lifecycle binding.
 */
object PushManager {
    /**
     * Used only by initHuawei. SupervisorJob stops one failed launch from cancelling the scope for
     * later launches, and Dispatchers.IO keeps the blocking token request off the caller's thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    fun initialize(context: Context) {
        // Consent is read at call time. A call made before acceptance does nothing and is not
        // queued for later.
        if (!PrivacyConsentStore.hasAccepted.value) {
            Log.d("PushManager", "Privacy consent not accepted yet, skip push initialization")
            return
        }
        val appContext = context.applicationContext
        // Each call runs exactly one brand branch. A null result from detect means no push SDK is
        // touched at all.
        when (PushBrand.detect()) {
            PushBrand.HUAWEI -> initHuawei(appContext)
            PushBrand.HONOR -> initHonor(appContext)
            PushBrand.XIAOMI -> initXiaomi(appContext)
            PushBrand.OPPO -> initOppo(appContext)
            PushBrand.VIVO -> initVivo(appContext)
            null -> Log.d("PushManager", "No supported push brand detected")
        }
    }

    /**
     * Upload the stored push token after the user signs in.
     */
    fun onLoggedIn(context: Context) {
        // This is the same consent gate as initialize, so this path never uploads a token before
        // acceptance.
        if (!PrivacyConsentStore.hasAccepted.value) {
            Log.d("PushManager", "Privacy consent not accepted yet, skip push upload")
            return
        }
        PushTokenUploader.uploadStoredIfLoggedIn(context)
    }

    private fun initHuawei(context: Context) {
        // Auto-init is set synchronously, before the coroutine starts, so it stays enabled even
        // when the token request below fails or aborts.
        HmsMessaging.getInstance(context).isAutoInitEnabled = true
        scope.launch {
            try {
                val availability = HuaweiApiAvailability.getInstance()
                    .isHuaweiMobileServicesAvailable(context)
                // Any nonzero availability code is treated as unavailable and ends the attempt
                // without requesting a token.
                if (availability != 0) {
                    Log.e("PushManager", "Huawei Mobile Services not available: $availability")
                    return@launch
                }
                val config = AGConnectServicesConfig.fromContext(context)
                // The code prefers client/app_id and falls back to app_info/app_id when the first
                // is blank. If both are blank, the check below ends the attempt.
                val appId = config.getString("client/app_id").ifBlank {
                    config.getString("app_info/app_id")
                }
                if (appId.isNullOrBlank()) {
                    Log.e("PushManager", "Huawei app_id missing in agconnect-services.json")
                    return@launch
                }
                // This call blocks, which is why it runs inside the IO scope. A null or blank
                // token is dropped without a log entry.
                val token = HmsInstanceId.getInstance(context).getToken(appId, "HCM")
                if (!token.isNullOrBlank()) {
                    PushTokenUploader.onToken(context, PushBrand.HUAWEI, token)
                }
            } catch (e: ApiException) {
                Log.e("PushManager", "Huawei push token failed: ${e.statusCode}")
            } catch (e: Exception) {
                Log.e("PushManager", "Huawei push init failed: ${e.message}")
            }
        }
    }

    private fun initHonor(context: Context) {
        try {
            // The asset must exist and hold a non-blank app_id before the SDK is touched. Both a
            // missing file and a JSON parse error land in the catch below and return without
            // calling init.
            val raw = context.assets.open("mcs-services.json").bufferedReader().use { it.readText() }
            val appId = JSONObject(raw).optString("app_id")
            if (appId.isBlank()) {
                Log.e("PushManager", "mcs-services.json app_id missing or empty")
                return
            }
            Log.d("PushManager", "Honor app_id loaded: $appId")
        } catch (e: Exception) {
            Log.e("PushManager", "mcs-services.json missing in assets: ${e.message}")
            return
        }
        try {
            val client = HonorPushClient.getInstance()
            // An unsupported device returns before init, so no token callback is registered.
            if (!client.checkSupportHonorPush(context)) {
                Log.d("PushManager", "Honor push not supported on this device")
                return
            }
            client.init(context, true)
            // The token arrives asynchronously. onSuccess forwards it without a blank check,
            // unlike the other branches.
            client.getPushToken(object : HonorPushCallback<String> {
                override fun onSuccess(token: String) {
                    PushTokenUploader.onToken(context, PushBrand.HONOR, token)
                }

                override fun onFailure(code: Int, message: String) {
                    Log.e("PushManager", "Honor push token failed: $code $message")
                }
            })
        } catch (e: Exception) {
            Log.e("PushManager", "Honor push init failed: ${e.message}")
        }
    }

    private fun initOppo(context: Context) {
        val metaData = getMetaData(context)
        // A missing meta-data bundle or a missing key both become an empty string through orEmpty,
        // so either case hits the blank check and returns.
        val appKey = metaData?.getString("com.heytap.push.app_key").orEmpty()
        val appSecret = metaData?.getString("com.heytap.push.app_secret").orEmpty()
        if (appKey.isBlank() || appSecret.isBlank()) {
            Log.e("PushManager", "OPPO app_key/app_secret missing in manifest meta-data")
            return
        }
        try {
            // The channel is created before init and register so that it already exists when
            // registration completes. It is also created on devices that later fail isSupportPush.
            createOppoNotificationChannel(context)
            HeytapPushManager.init(context, true)
            if (!HeytapPushManager.isSupportPush(context)) {
                Log.d("PushManager", "OPPO push not supported on this device")
                return
            }
            // Only onRegister can yield a token: it needs code 0 and a non-blank regId. Every
            // other callback method just logs its result.
            HeytapPushManager.register(context, appKey, appSecret, object : ICallBackResultService {
                override fun onRegister(code: Int, regId: String?, pkgName: String?, callBackId: String?) {
                    val token = regId.orEmpty()
                    if (code == 0 && token.isNotBlank()) {
                        PushTokenUploader.onToken(context, PushBrand.OPPO, token)
                    } else {
                        Log.e(
                            "PushManager",
                            "OPPO push token failed: $code pkg=$pkgName req=$callBackId"
                        )
                    }
                }

                override fun onUnRegister(code: Int, pkgName: String?, callBackId: String?) {
                    Log.d(
                        "PushManager",
                        "OPPO unregister result: $code pkg=$pkgName req=$callBackId"
                    )
                }

                override fun onGetPushStatus(code: Int, status: Int) {
                    Log.d("PushManager", "OPPO push status: $code / $status")
                }

                override fun onGetNotificationStatus(code: Int, status: Int) {
                    Log.d("PushManager", "OPPO notification status: $code / $status")
                }

                override fun onSetPushTime(code: Int, pushTime: String) {
                    Log.d("PushManager", "OPPO push time set: $code / $pushTime")
                }

                override fun onError(code: Int, message: String?, pkgName: String?, callBackId: String?) {
                    Log.e(
                        "PushManager",
                        "OPPO push error: $code $message pkg=$pkgName req=$callBackId"
                    )
                }
            })
        } catch (e: Exception) {
            Log.e("PushManager", "OPPO push init failed: ${e.message}")
        }
    }

    private fun createOppoNotificationChannel(context: Context) {
        // Notification channels exist only from API 26 (O). Older devices return here and get no
        // channel.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val channel = NotificationChannel(
            OPPO_NOTIFICATION_CHANNEL_ID,
            "\u6d88\u606f\u548c\u4e92\u52a8",
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "\u79c1\u4fe1\u3001\u8bc4\u8bba\u548c\u4e92\u52a8\u63d0\u9192"
            setShowBadge(true)
        }
        // Creating a channel with an id that already exists updates its name and description, so
        // repeated initialize calls are harmless. A null NotificationManager skips creation
        // silently.
        context.getSystemService(NotificationManager::class.java)?.createNotificationChannel(channel)
    }

    private fun initVivo(context: Context) {
        try {
            val client = PushClient.getInstance(context)
            // The privacy statement is passed as agreed because this branch is reached only after
            // the consent check in initialize.
            client.initialize(
                PushConfig.Builder()
                .agreePrivacyStatement(true)
                .build()
            )
            client.turnOnPush(object : IPushActionListener {
                override fun onStateChanged(state: Int) {
                    // State 0 counts as success. Only then is the regId queried, nested inside
                    // this first callback. Any other state logs and stops.
                    if (state == 0) {
                        client.getRegId(object : IPushQueryActionListener {
                            override fun onSuccess(regId: String) {
                                // An empty regId is logged at debug level rather than as an error
                                // and is not uploaded.
                                if (regId.isNotBlank()) {
                                    PushTokenUploader.onToken(context, PushBrand.VIVO, regId)
                                } else {
                                    Log.d("PushManager", "Vivo push regId empty")
                                }
                            }

                            override fun onFail(errorCode: Int) {
                                Log.e("PushManager", "Vivo push regId failed: $errorCode")
                            }
                        })
                    } else {
                        Log.e("PushManager", "Vivo push turn on failed: $state")
                    }
                }
            })
        } catch (e: Exception) {
            Log.e("PushManager", "Vivo push init failed: ${e.message}")
        }
    }

    private fun initXiaomi(context: Context) {
        val metaData = getMetaData(context)
        val appId = metaData?.getString("com.xiaomi.push.app_id").orEmpty()
        val appKey = metaData?.getString("com.xiaomi.push.app_key").orEmpty()
        if (appId.isBlank() || appKey.isBlank()) {
            Log.e("PushManager", "Xiaomi app_id/app_key missing in manifest meta-data")
            return
        }
        try {
            // registerPush starts registration. A getRegId call right after it can return empty
            // before registration has finished, and in that case nothing is uploaded from here.
            MiPushClient.registerPush(context, appId, appKey)
            val regId = MiPushClient.getRegId(context).orEmpty()
            if (regId.isNotBlank()) {
                PushTokenUploader.onToken(context, PushBrand.XIAOMI, regId)
            } else {
                Log.d("PushManager", "Xiaomi regId not ready yet")
            }
        } catch (e: Exception) {
            Log.e("PushManager", "Xiaomi push init failed: ${e.message}")
        }
    }

    /**
     * Returns null when the lookup throws. Callers treat a null bundle the same as missing keys.
     */
    private fun getMetaData(context: Context): Bundle? {
        return try {
            context.packageManager
                .getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
                .metaData
        } catch (e: Exception) {
            Log.e("PushManager", "Failed to read manifest meta-data: ${e.message}")
            null
        }
    }

    /**
     * Id passed to NotificationChannel in createOppoNotificationChannel. Changing it creates a new
     * channel instead of updating the one already on devices.
     */
    private const val OPPO_NOTIFICATION_CHANNEL_ID = "default_channel"
}
