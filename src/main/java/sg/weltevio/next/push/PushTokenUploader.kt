/*
 * Caches vendor push tokens per brand in UserStore and registers them with the server once an auth
 * token exists. onToken and uploadStoredIfLoggedIn launch on one shared IO scope, and both end in
 * uploadToken. uploadToken guards each user, brand and token triple with a synchronized set, so a
 * concurrent duplicate upload is skipped. It then records a diagnostic only if the same user is
 * still signed in.
 */
package sg.weltevio.next.push

import android.content.Context
import android.util.Log

import java.util.Collections

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

import sg.weltevio.next.NextApplication
import sg.weltevio.next.data.api.NetworkModule
import sg.weltevio.next.data.local.UserStore
import sg.weltevio.next.data.repository.PushRepository

/**
 * Caches push tokens locally and uploads them to the server when a user session exists.
 */
object PushTokenUploader {
    /**
     * SupervisorJob keeps one failed launch from cancelling the scope and the launches that follow
     * it.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Holds the keys of uploads currently running; it is synchronized because launches on the IO
     * dispatcher add and remove keys concurrently.
     */
    private val inFlightUploads = Collections.synchronizedSet(mutableSetOf<String>())

    fun onToken(context: Context, brand: PushBrand, token: String) {
        if (token.isBlank()) return
        val appContext = context.applicationContext
        scope.launch {
            val store = UserStore(appContext)
            // Writes only when the cached token differs from the incoming one.
            if (store.getPushToken(brand.value) != token) {
                store.savePushToken(brand.value, token)
            }
            val authToken = store.authToken.first()
            // The token stays cached, so uploadStoredIfLoggedIn can send it after login.
            if (authToken.isNullOrEmpty()) {
                Log.d("PushTokenUploader", "No auth token yet, cached ${brand.value} token")
                return@launch
            }
            uploadToken(appContext, store, brand, token)
        }
    }

    internal suspend fun uploadToken(
        appContext: Context,
        userStore: UserStore,
        brand: PushBrand,
        token: String
    ) {
        val userOid = userStore.userOid.first() ?: return
        // For example, user 42 with token abc gives 42:<brand value>:abc, so another user or a new
        // token uploads separately.
        val uploadKey = "$userOid:${brand.value}:$token"
        // add returns false when the key is already present, which means the same upload is still
        // running.
        if (!inFlightUploads.add(uploadKey)) {
            Log.d("PushTokenUploader", "Skip in-flight duplicate ${brand.value} token upload")
            return
        }
        try {
            val pushRepository = PushRepository(NetworkModule.providePushApi(userStore))
            val result = pushRepository.registerToken(brand.value, token)
            // Only record diagnostics if the same user is still logged in
            val currentUserOid = userStore.userOid.first()
            if (currentUserOid == userOid) {
                (appContext.applicationContext as? NextApplication)
                    ?.feedbackDiagnosticsStore
                    ?.record(
                        "push",
                        "push.server_registration",
                        if (result.isSuccess) "success" else "failed",
                        mapOf("source" to brand.value)
                    )
            }
        } finally {
            // Runs even if registration throws, so a failed upload never blocks later retries of
            // the same key.
            inFlightUploads.remove(uploadKey)
        }
    }

    /**
     * Re-checks the local token cache and uploads stored tokens if logged in.
     */
    fun uploadStoredIfLoggedIn(context: Context) {
        val appContext = context.applicationContext
        scope.launch {
            val store = UserStore(appContext)
            val authToken = store.authToken.first()
            if (authToken.isNullOrEmpty()) return@launch
            // Uploads each brand in turn and skips brands with no cached token.
            PushBrand.values().forEach { brand ->
                val token = store.getPushToken(brand.value)
                if (!token.isNullOrEmpty()) {
                    uploadToken(appContext, store, brand, token)
                }
            }
        }
    }
}
